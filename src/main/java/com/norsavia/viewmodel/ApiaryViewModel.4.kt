package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.norsavia.audio.SpeechRecognizerHelper
import com.norsavia.data.AppDatabase
import com.norsavia.data.InspectionDao
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.SyncStatus
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.SessionManager
import com.norsavia.repository.OfflineRepository
import com.norsavia.repository.Question
import com.norsavia.sync.SyncWorker
import com.norsavia.ui.AudioRecorder
import com.norsavia.ui.InspectionUiModel
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    private var sttHelper: SpeechRecognizerHelper? = null

    private val db = AppDatabase.getDatabase(application)
    private val api = RetrofitInstance.api
    private val offlineRepository = OfflineRepository(db)
    private val inspectionDao = db.inspectionDao()

    private val recordDao = db.recordDao()
    private val audioRecorder = AudioRecorder(application)
    
    private val _isRecording = MutableStateFlow(false)
    
    private val _currentMode = MutableStateFlow(RecordMode.FACT)
    val currentMode: StateFlow<RecordMode> = _currentMode

    private val _latestAssistantQuestion = MutableStateFlow<Question?>(null)
    val latestAssistantQuestion: StateFlow<Question?> = _latestAssistantQuestion
    
    private val _isWaitingForAnswer = MutableStateFlow(false)
    val isWaitingForAnswer: StateFlow<Boolean> = _isWaitingForAnswer
    
    val sessionManager = SessionManager(application)

    private val _sttTranscript = MutableStateFlow("")
    val sttTranscript: StateFlow<String> = _sttTranscript

    private val _isChunkRecording = MutableStateFlow(false)
    
    private var handsFreeTimerJob: Job? = null
    /**
     * These must stay lowercase because they are matched against lowercased text.
     */
    private val START_KEYWORDS = listOf("запиши", "старт", "фикс")
    private val STOP_KEYWORDS = listOf("стоп", "хватит")

    /**
     * A hands-free chunk works like a small state machine. While idle, any partial containing a
     * start keyword opens a chunk. While a chunk is open, every partial restarts the silence
     * timer, and a stop keyword closes the chunk. Matching is a plain substring test on lowercased
     * text.
     */
    private fun handleHandsFreePartial(partial: String) {
        val text = partial.lowercase()
        if (!_isChunkRecording.value) {
            if (START_KEYWORDS.any { text.contains(it) }) {
                _isChunkRecording.value = true
                getFeedbackHelper().playStartFeedback()
                // The recognizer buffer and the transcript are cleared when a chunk opens, so text
                // spoken before the start keyword is not saved with the chunk.
                sttHelper?.clearBuffer()
                _sttTranscript.value = ""
                resetHandsFreeTimer()
            }
        } else {
            resetHandsFreeTimer()
            if (STOP_KEYWORDS.any { text.contains(it) }) {
                // stopHandsFreeChunk reads the chunk text from _sttTranscript, so the partial
                // holding the stop keyword has to be stored first.
                _sttTranscript.value = partial
                stopHandsFreeChunk()
            }
        }
    }

    private fun stopHandsFreeChunk() {
        // This guard lets the timer, the final recognizer result, a stop keyword and
        // toggleRecording all call in here. Whichever comes second returns without playing
        // feedback or saving the chunk twice.
        if (!_isChunkRecording.value) return
        _isChunkRecording.value = false
        handsFreeTimerJob?.cancel()
        getFeedbackHelper().playStopFeedback()

        // Strip the start/stop keywords from the spoken text
        var cleanedText = _sttTranscript.value.trim()
        // Keywords are removed case-insensitively wherever they occur, so a chunk that held only
        // keywords ends up blank and is not saved.
        cleanedText = cleanedText.replace(Regex("(?i)(${START_KEYWORDS.joinToString("|")})"), "")
        cleanedText = cleanedText.replace(Regex("(?i)(${STOP_KEYWORDS.joinToString("|")})"), "").trim()

        if (cleanedText.isNotBlank()) {
            // An empty path marks a text-only record whose content is the transcript.
            saveRecordToDb(path = "", transcript = cleanedText)
            if (_currentMode.value == RecordMode.QUESTION) {
                startPollingForAnswer()
            }
        }
        sttHelper?.clearBuffer()
        _sttTranscript.value = ""
    }

    private fun resetHandsFreeTimer() {
        // The previous timer is cancelled first, so only one timer is ever pending.
        handsFreeTimerJob?.cancel()
        handsFreeTimerJob = viewModelScope.launch {
            // 60000 ms, so a chunk closes itself 60 s after the last partial result.
            delay(60000)
            // The chunk may already have been closed by a keyword or a final result while this
            // timer waited.
            if (_isChunkRecording.value) {
                stopHandsFreeChunk()
            }
        }
    }

    private fun getSttHelper(): SpeechRecognizerHelper {
        // The helper is created once on first use and reused after that.
        if (sttHelper == null) {
            sttHelper = SpeechRecognizerHelper(
                context = getApplication(),
                onResult = { text ->
                    if (_isChunkRecording.value) {
                        _sttTranscript.value = text
                        stopHandsFreeChunk()
                    }
                },
                onPartialResult = { partial ->
                    _sttTranscript.value = partial
                    handleHandsFreePartial(partial)
                }
            )
        }
        return sttHelper!!
    }

    fun toggleRecording() {
        val isNativeSttMode = sessionManager.isNativeSttEnabled()
        
        if (_isRecording.value) {
            _isRecording.value = false
            
            if (isNativeSttMode) {
                // An open chunk is flushed before the recognizer stops, so its text is still
                // saved.
                if (_isChunkRecording.value) {
                    stopHandsFreeChunk()
                }
                getSttHelper().stop()
            } else {
                val path = audioRecorder.stop()
                // A null path from stop() means nothing is saved and no polling starts.
                path?.let { 
                    saveRecordToDb(it)
                    if (_currentMode.value == RecordMode.QUESTION) {
                        startPollingForAnswer()
                    }
                }
            }
        } else {
            if (isNativeSttMode) {
                _sttTranscript.value = ""
                // A new session always starts idle and waits for a start keyword.
                _isChunkRecording.value = false
                getSttHelper().start()
                _isRecording.value = true
            } else {
                // If the recorder fails to start, the recording flag stays false, so the next
                // toggle tries to start again.
                if (audioRecorder.start()) {
                    _isRecording.value = true
                }
            }
        }
    }

    private fun saveRecordToDb(path: String, transcript: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // The apiary row is made to exist before any record carrying its id is inserted.
            offlineRepository.ensureApiaryExists(getApiaryId())
            val record = RecordEntity(
                id = UUID.randomUUID().toString(),
                apiaryId = getApiaryId(),
                filePath = path,
                createdAt = Instant.now().toString(),
                syncStatus = SyncStatus.SYNCING,
                type = _currentMode.value,
                transcript = transcript
            )
            recordDao.insert(record)
            Log.d("ApiaryViewModel", "✓ Record saved locally: ${record.id}, path: $path")

            val syncWorkRequest = OneTimeWorkRequestBuilder<SyncWorker>()
                .build()
            
            Log.d("CHAT_DEBUG", "⏳ Enqueuing SyncWorker [REPLACE] for work: audio_sync_work")
            // Unique work under one name with REPLACE means each save cancels any pending sync job
            // and queues a fresh one. At most one job with this name exists.
            WorkManager.getInstance(getApplication()).enqueueUniqueWork(
                "audio_sync_work",
                ExistingWorkPolicy.REPLACE,
                syncWorkRequest
            )
            
            Log.d("CHAT_DEBUG", "▶ Triggering pollRecordStatus for ${record.id}")
            pollRecordStatus(record.id)
        }
    }

    /**
     * Polls every 3000 ms until the server returns a question whose status is "UNREAD". Server and
     * connection errors are logged and the loop keeps going. The loop only ends when
     * _isWaitingForAnswer is cleared.
     */
    private fun startPollingForAnswer() {
        _isWaitingForAnswer.value = true
        viewModelScope.launch(Dispatchers.IO) {
            while (_isWaitingForAnswer.value) {
                try {
                    Log.d("Polling", "Fetching latest question for answer...")
                    val response = api.getLatestQuestion(getApiaryId())
                    
                    if (response.isSuccessful) {
                        response.body()?.data?.let { data ->
                            if (data.status == "UNREAD") {
                                // Null fields from the server become empty strings.
                                _latestAssistantQuestion.value = Question(
                                    id = data.id ?: "",
                                    text = data.answer ?: "",
                                    status = data.status ?: ""
                                )
                                // Clearing the flag ends this loop after its next delay.
                                _isWaitingForAnswer.value = false
                            }
                        }
                    } else {
                        Log.e("Polling", "Server error during polling answer: ${response.code()}")
                    }
                } catch (e: Exception) {
                    Log.e("Polling", "Connection error during polling answer", e)
                }
                delay(3000)
            }
        }
    }

    fun dismissQuestion() {
        // With no question shown, this does nothing.
        val currentQuestion = _latestAssistantQuestion.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.markQuestionAsRead(getApiaryId(), currentQuestion.id)
                if (response.isSuccessful) {
                    // The question is cleared only after the server confirms it was marked read.
                    // On an error response or an exception it stays visible, so the user can
                    // dismiss it again.
                    _latestAssistantQuestion.value = null
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each emission looks up the inspection's record. hiveNumber and sync status come from that
     * record and are null if the record is missing.
     */
    fun getInspectionById(id: String): Flow<InspectionUiModel?> = 
        inspectionDao.getInspectionById(id).map { entity ->
            entity?.let { inspection ->
                val record = db.recordDao().getRecordById(inspection.recordId)
                InspectionUiModel(
                    id = inspection.id,
                    hiveNumber = record?.hiveNumber,
                    status = record?.syncStatus,
                    timestamp = inspection.timestamp,
                    queenSeen = inspection.queenSeen,
                    queenLaying = inspection.queenLaying,
                    eggsSeen = inspection.eggsSeen,
                    larvaeSeen = inspection.larvaeSeen,
                    cappedBrood = inspection.cappedBrood,
                    cappedDroneBrood = inspection.cappedDroneBrood,
                    droneBroodSeen = inspection.droneBroodSeen,
                    drones = inspection.drones,
                    queenCells = inspection.queenCells,
                    swarmCells = inspection.swarmCells,
                    supersedureCells = inspection.supersedureCells,
                    honeyPresent = inspection.honeyPresent,
                    pollenPresent = inspection.pollenPresent,
                    honeyFrames = inspection.honeyFrames,
                    pollenFrames = inspection.pollenFrames,
                    foodStoresAmount = inspection.foodStoresAmount,
                    broodStrength = inspection.broodStrength,
                    coverCells = inspection.coverCells,
                    swarmHealth = inspection.swarmHealth,
                    frameType = inspection.frameType,
                    notes = inspection.notes,
                    queenEvent = inspection.queenEvent,
                    swarmEvent = inspection.swarmEvent,
                    raw = inspection
                )
            }
        }

    fun getLatestInspectionForHive(hiveNumber: Int): Flow<InspectionUiModel?> =
        inspectionDao.getLatestInspectionForHive(hiveNumber).map { entity ->
            entity?.let { inspection ->
                val record = db.recordDao().getRecordById(inspection.recordId)
                InspectionUiModel(
                    id = inspection.id,
                    hiveNumber = record?.hiveNumber,
                    status = record?.syncStatus,
                    timestamp = inspection.timestamp,
                    queenSeen = inspection.queenSeen,
                    queenLaying = inspection.queenLaying,
                    eggsSeen = inspection.eggsSeen,
                    larvaeSeen = inspection.larvaeSeen,
                    cappedBrood = inspection.cappedBrood,
                    cappedDroneBrood = inspection.cappedDroneBrood,
                    droneBroodSeen = inspection.droneBroodSeen,
                    drones = inspection.drones,
                    queenCells = inspection.queenCells,
                    swarmCells = inspection.swarmCells,
                    supersedureCells = inspection.supersedureCells,
                    honeyPresent = inspection.honeyPresent,
                    pollenPresent = inspection.pollenPresent,
                    honeyFrames = inspection.honeyFrames,
                    pollenFrames = inspection.pollenFrames,
                    foodStoresAmount = inspection.foodStoresAmount,
                    broodStrength = inspection.broodStrength,
                    coverCells = inspection.coverCells,
                    swarmHealth = inspection.swarmHealth,
                    frameType = inspection.frameType,
                    notes = inspection.notes,
                    queenEvent = inspection.queenEvent,
                    swarmEvent = inspection.swarmEvent,
                    raw = inspection
                )
            }
        }

    fun getInspectionHistoryForHive(hiveNumber: Int): Flow<List<InspectionUiModel>> =
        inspectionDao.getAllInspectionsForHive(hiveNumber).map { list ->
            list.map { inspection ->
                val record = db.recordDao().getRecordById(inspection.recordId)
                InspectionUiModel(
                    id = inspection.id,
                    hiveNumber = record?.hiveNumber,
                    status = record?.syncStatus,
                    timestamp = inspection.timestamp,
                    queenSeen = inspection.queenSeen,
                    queenLaying = inspection.queenLaying,
                    eggsSeen = inspection.eggsSeen,
                    larvaeSeen = inspection.larvaeSeen,
                    cappedBrood = inspection.cappedBrood,
                    cappedDroneBrood = inspection.cappedDroneBrood,
                    droneBroodSeen = inspection.droneBroodSeen,
                    drones = inspection.drones,
                    queenCells = inspection.queenCells,
                    swarmCells = inspection.swarmCells,
                    supersedureCells = inspection.supersedureCells,
                    honeyPresent = inspection.honeyPresent,
                    pollenPresent = inspection.pollenPresent,
                    honeyFrames = inspection.honeyFrames,
                    pollenFrames = inspection.pollenFrames,
                    foodStoresAmount = inspection.foodStoresAmount,
                    broodStrength = inspection.broodStrength,
                    coverCells = inspection.coverCells,
                    swarmHealth = inspection.swarmHealth,
                    frameType = inspection.frameType,
                    notes = inspection.notes,
                    queenEvent = inspection.queenEvent,
                    swarmEvent = inspection.swarmEvent,
                    raw = inspection
                )
            }
        }

    fun getQueenByHiveId(hiveNumber: Int): Flow<QueenEntity?> {
        return db.queenDao().getQueenByHiveId(hiveNumber)
    }
}
