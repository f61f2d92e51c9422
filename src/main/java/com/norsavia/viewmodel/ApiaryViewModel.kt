/*
 * Runs the app's apiary screens from one Android ViewModel. It turns Room queries into StateFlows
 * keyed on the selected apiary id, so changing _apiaryId through selectApiary or startPolling
 * re-runs the per-apiary queries built on it. Voice input arrives either as a recorded audio file
 * or as native speech-to-text chunks bounded by spoken keywords. saveRecordToDb stores each one as
 * a RecordEntity and enqueues the unique SyncWorker job, and pollRecordStatus then checks the
 * record until it leaves PROCESSING. Processed answers can become master-command confirmations or
 * reorganisation drafts that are carried out through OfflineRepository. Session start instants
 * kept in SharedPreferences bound the chat history, and init starts the collectors, polling and
 * periodic sync in a fixed order.
 */
package com.norsavia.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.norsavia.audio.SpeechRecognizerHelper
import com.norsavia.data.ApiaryDao
import com.norsavia.data.ApiaryEntity
import com.norsavia.data.AppDatabase
import com.norsavia.data.Dictionary
import com.norsavia.data.HiveEntity
import com.norsavia.data.InspectionDao
import com.norsavia.data.InspectionEntity
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.SyncStatus
import com.norsavia.data.TaskDao
import com.norsavia.data.TaskEntity
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.ApiaryPatchRequest
import com.norsavia.network.MeteoApiService
import com.norsavia.network.MeteoResponse
import com.norsavia.network.SessionManager
import com.norsavia.repository.MasterConfirmation
import com.norsavia.repository.MasterExecutionResult
import com.norsavia.repository.OfflineRepository
import com.norsavia.repository.Question
import com.norsavia.sync.SyncManager
import com.norsavia.sync.SyncWorker
import com.norsavia.ui.AppColors
import com.norsavia.ui.AudioRecorder
import com.norsavia.ui.InspectionUiModel
import com.norsavia.utils.FeedbackHelper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt supplies every constructor argument. The internal members below can be reached by helper
 * classes in the same module that receive this@ApiaryViewModel. Most work is launched in
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
@HiltViewModel
class ApiaryViewModel @Inject constructor(
    application: Application,
    internal val db: AppDatabase,
    internal val api: ApiaryApiService,
    internal val offlineRepository: OfflineRepository,
    private val inspectionDao: InspectionDao,
    internal val recordDao: RecordDao,
    private val taskDao: TaskDao,
    internal val apiaryDao: ApiaryDao,
    private val audioRecorder: AudioRecorder,
    private val meteoApi: MeteoApiService
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ApiaryViewModel"
    }

    /**
     * Becomes true only once capture has really started. In file mode that means
     * audioRecorder.start() returned true; in native STT mode it is set right after the recognizer
     * starts.
     */
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /**
     * Works as a re-entry guard for refreshData as well as a UI flag. It stays true for the whole
     * refresh plus its 1.5 s tail.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * The mode is stamped on every record saved by saveRecordToDb. It is also one of the four
     * inputs of the chatHistory key, so switching mode swaps the visible history.
     */
    private val _currentMode = MutableStateFlow(RecordMode.MASTER)
    val currentMode = _currentMode.asStateFlow()

    /**
     * Holds the parsed commands that wait for the user's decision. onConfirmMasterCommands and
     * onDismissMasterConfirmation both set it back to null before doing their own work.
     */
    internal val _pendingConfirmation = MutableStateFlow<MasterConfirmation?>(null)
    val pendingConfirmation = _pendingConfirmation.asStateFlow()

    /**
     * Created with no replay, so a message emitted while nothing is collecting is dropped rather
     * than shown later.
     */
    private val _toastMessage = MutableSharedFlow<String>()
    val toastMessage = _toastMessage.asSharedFlow()

    /**
     * Filled by startPollingForAnswer when the server reports an UNREAD question, and cleared by
     * dismissQuestion only after the server accepts the read mark.
     */
    private val _latestAssistantQuestion = MutableStateFlow<Question?>(null)
    val latestAssistantQuestion = _latestAssistantQuestion.asStateFlow()

    /**
     * This flag is the loop condition of startPollingForAnswer. The loop ends only when it is set
     * to false after an UNREAD question arrives.
     */
    private val _isWaitingForAnswer = MutableStateFlow(false)
    val isWaitingForAnswer = _isWaitingForAnswer.asStateFlow()
    /**
     * Set when command execution reports a conflict. It keeps the original commands and record id
     * so that onConfirmConflict can re-run them with "force" set.
     */
    internal val _pendingConflict = MutableStateFlow<MasterConflict?>(null)
    val pendingConflict = _pendingConflict.asStateFlow()

    /**
     * Written only when a forecast request succeeds, so a failed request keeps the previous
     * weather. clearWeather resets it to null.
     */
    private val _currentWeather = MutableStateFlow<MeteoResponse?>(null)
    val currentWeather = _currentWeather.asStateFlow()

    // Hands-free tutorial: which tutorial is currently running (null = no active tutorial).
    private val _activeTutorial = MutableStateFlow<String?>(null)
    val activeTutorial: StateFlow<String?> = _activeTutorial.asStateFlow()

    // Planner draft text awaiting confirmation (null = none).
    private val _plannerDraft = MutableStateFlow<String?>(null)
    val plannerDraft = _plannerDraft.asStateFlow()


    /**
     * This preferences file holds the breeder-mode flag and the two session start timestamps in
     * epoch milliseconds.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("NorsaViaPrefs", android.content.Context.MODE_PRIVATE)

    /**
     * The flag defaults to true when it was never stored. setBreederMode writes it back, and init
     * pushes the stored value to AppColors.
     */
    private val _isBreederMode = MutableStateFlow(prefs.getBoolean("is_breeder_mode", true))
    val isBreederMode = _isBreederMode.asStateFlow()

    // Session State Storage (Timestamps)
    private val _masterSessionStart = MutableStateFlow(
        Instant.ofEpochMilli(prefs.getLong("master_session_start", Instant.now().toEpochMilli()))
    )
    /**
     * Both session starts read the stored value, with the current time as fallback. Property
     * initializers run before the trailing init block, so its clearSession calls replace these
     * values right away, and the apiary watcher at the end of init overwrites them again.
     */
    private val _questionSessionStart = MutableStateFlow(
        Instant.ofEpochMilli(prefs.getLong("question_session_start", Instant.now().toEpochMilli()))
    )

    // ── Multi-Tenancy Session ────────────────────────────────────────────
    internal val sessionManager = SessionManager.getInstance(application)
    // Core Data Flows
    internal val _apiaryId = MutableStateFlow(sessionManager.getApiaryId() ?: "")
    /**
     * An empty string means no apiary is selected yet; the apiary list collector started in init
     * then selects one.
     */
    val apiaryIdFlow: StateFlow<String> = _apiaryId.asStateFlow()

    /**
     * init collects this flow for the ViewModel's whole life, so the WhileSubscribed upstream
     * stays active. Until Room's first emission its value is the empty initial list, which makes
     * deleteApiary and the apiary switchers return early.
     */
    val allApiaries: StateFlow<List<ApiaryEntity>> = db.apiaryDao().getAllApiaries()
        .onEach { list ->
            // Migration logic for default apiary
            if (list.size > 1 && list.any { it.id == "default" }) {
                // This runs once for every emission in which "default" coexists with another
                // apiary: the default apiary's data moves to the first real one before "default"
                // is removed.
                viewModelScope.launch(Dispatchers.IO) {
                    migrateDefaultApiary(list)
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * transformLatest cancels the previous apiary's inner collection as soon as _apiaryId changes.
     * The helper emits through anyValues, an untyped view of this collector.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeRecordsQueue: StateFlow<List<RecordEntity>> = _apiaryId.transformLatest<String, List<RecordEntity>> { id ->
        ActiveRecordsFlatMapLatest(this@ApiaryViewModel)(anyValues(), id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The key is rebuilt when the apiary, the mode or either session start changes. For example,
     * clearSession(MASTER) moves the master start forward, produces a new key and re-queries,
     * while the query for the old key is cancelled by transformLatest.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val chatHistory: StateFlow<List<ChatEntry>> = combine(
        _apiaryId, _currentMode, _masterSessionStart, _questionSessionStart
    ) { id: String, mode: RecordMode, masterStart: Instant, questionStart: Instant ->
        chatHistoryKey(id, mode, masterStart, questionStart)
    }.transformLatest<ChatHistoryTriple, List<ChatEntry>> { key ->
        RecordsHistoryFlatMapLatest(this@ApiaryViewModel)(anyValues(), key)
    }.onEach { entries ->
        logChatHistory(entries)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<ChatEntry>())

    /**
     * This query gets no apiary id, so it lists whatever taskDao.getAllTasks returns for every
     * apiary.
     */
    val upcomingTasks: StateFlow<List<TaskEntity>> = taskDao.getAllTasks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The placeholder "Моя пасека" ("My apiary") is shown until the first apiary lookup emits a
     * name.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val currentApiaryName: StateFlow<String> = ApiaryNameFlow(_apiaryId.transformLatest<String, ApiaryEntity?> { id: String ->
        ApiaryByIdFlatMapLatest(this@ApiaryViewModel)(anyValues(), id)
    }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Моя пасека")

    /**
     * The DAO is asked for the 5 most recent inspections. The ViewModel itself is handed over so
     * the helper can reach the toSafeUiModel(entity) entry point.
     */
    val recentInspections: StateFlow<List<InspectionUiModel>> = RecentInspectionsFlow(inspectionDao.getRecentInspections(5), this)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    /**
     * worksState, materialsByHiveForDate and tasksGroupedState are all derived from this list
     * combined with the selected work date.
     */
    val allInspections: StateFlow<List<InspectionUiModel>> = AllInspectionsFlow(inspectionDao.getAllInspections(), this)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Queen batches are scoped to the current apiary the same way activeRecordsQueue is, so a
     * switch of apiary cancels the old query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val allQueenBatches: StateFlow<List<QueenBatchEntity>> = _apiaryId.transformLatest<String, List<QueenBatchEntity>> { id ->
        BatchesFlatMapLatest(this@ApiaryViewModel)(anyValues(), id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Works screen — grouping mode (by hive vs by task)
    enum class WorkGrouping { BY_HIVE, BY_TASK }
    /**
     * These only describe UI choices; the flows below keep the current value of each.
     */
    enum class WorkTab { WORKS, MATERIALS, REORG }

    /**
     * WORKS is the initial tab, and setWorkTab is the only writer.
     */
    private val _selectedWorkTab = MutableStateFlow(WorkTab.WORKS)
    val selectedWorkTab = _selectedWorkTab.asStateFlow()

    /**
     * The screen starts grouped by hive; only setGrouping changes it.
     */
    private val _selectedGrouping = MutableStateFlow(WorkGrouping.BY_HIVE)
    val selectedGrouping = _selectedGrouping.asStateFlow()

    /**
     * The initial value is today in the device zone, formatted as dd.MM.yyyy. setWorkDate stores
     * its argument without checking it, so callers must pass the same pattern.
     */
    private val _selectedWorkDate = MutableStateFlow(ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
    val selectedWorkDate: StateFlow<String> = _selectedWorkDate.asStateFlow()

    /**
     * Inspections match only when a planned task's date equals the selected date string exactly,
     * so both must use the dd.MM.yyyy form.
     */
    val worksState: StateFlow<List<InspectionUiModel>> =
        combine(allInspections, selectedWorkDate) { inspections, date -> 
            worksStateFilter(inspections, date)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Groups planned materials by hive number.
     */
    val materialsByHiveForDate: StateFlow<Map<String, List<PlannedMaterialUiModel>>> =
        combine(allInspections, selectedWorkDate) { inspections, date ->
            com.norsavia.viewmodel.materialsByHiveForDate(inspections, date)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Maps each task name to the hive numbers of inspections planning it on the selected date.
     */
    val tasksGroupedState: StateFlow<Map<String, List<Int>>> =
        combine(allInspections, selectedWorkDate) { inspections, date ->
            hivesByTaskForDate(inspections, date)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // ── Hive List Filtering State ────────────────────────────────────────
    val searchQuery = MutableStateFlow("")
    /**
     * Both filters are public mutable flows and are also set through updateSearchQuery and
     * updateFilter. Any write re-runs the hives combine chain.
     */
    val selectedFilter = MutableStateFlow<String?>(null)
    
    /**
     * Hives come in the DAO's hive-number order, without placeholder hives (number -1). An empty
     * query keeps every hive.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val hives: StateFlow<List<HiveEntity>> = HivesWithoutPlaceholdersFlow(_apiaryId.transformLatest<String, List<HiveEntity>> { id ->
        HivesFlatMapLatest(this@ApiaryViewModel)(anyValues(), id)
    }).combine(searchQuery) { list, query ->
        filterHivesByNumber(list, query)
    }.combine(selectedFilter) { list, filter ->
        filterHivesByStatus(list, filter)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * selectReorgQueen and assignReorgPair read .value from this flow. They therefore see only the
     * last list emitted for the current apiary, which is empty before the first emission.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val reorgOperations: StateFlow<List<ReorgOperationEntity>> = _apiaryId.transformLatest<String, List<ReorgOperationEntity>> { id ->
        ReorgFlatMapLatest(this@ApiaryViewModel)(anyValues(), id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Unlike the flows above, this one uses flatMapLatest directly on the queen DAO query for the
     * current id.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val bankedQueens: StateFlow<List<QueenEntity>> = _apiaryId.flatMapLatest { id ->
        BankedQueensFlow(db.queenDao().getQueensForApiary(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    /**
     * Holds the latest partial or final recognizer text. stopHandsFreeChunk reads it as the text
     * of the chunk and then blanks it.
     */
    private val _sttTranscript = MutableStateFlow("")
    val sttTranscript = _sttTranscript.asStateFlow()

    /**
     * Created lazily by getSttHelper and stopped in onCleared.
     */
    private var sttHelper: SpeechRecognizerHelper? = null

    // Background chunked STT
    private val _isChunkRecording = MutableStateFlow(false)
    /**
     * True from a start keyword until a stop keyword, a final result, manual stop or 60 s without
     * partial results ends the chunk.
     */
    val isChunkRecording = _isChunkRecording.asStateFlow()
    /**
     * At most one player is held at a time; playLocalAudio releases the previous one through
     * stopLocalAudio first.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * The silence timer of the current hands-free chunk. resetHandsFreeTimer replaces it on every
     * partial result.
     */
    private var handsFreeTimerJob: Job? = null

    /**
     * The helper is built on first use, so it is created only when feedback is played or released.
     */
    private val feedbackHelper by lazy { FeedbackHelper(application) }


    /**
     * Only one data-polling job runs at a time. startPolling cancels the previous job before
     * launching a new one.
     */
    private var pollingJob: Job? = null
    /**
     * pollRecordStatus adds a record id here before its loop starts and removes it when the loop
     * ends. A second call for the same record while it is being polled therefore does nothing.
     */
    private val activePolls = mutableSetOf<String>()

    /**
     * A non-null path means that file is playing. playLocalAudio treats a repeat call with the
     * same path as a stop.
     */
    private val _currentPlayingPath = MutableStateFlow<String?>(null)
    val currentPlayingPath = _currentPlayingPath.asStateFlow()

    /**
     * Three steps keep the mode in step: the flow for the UI, the preference for the next start,
     * and AppColors for theming.
     */
    fun setBreederMode(enabled: Boolean) {
        _isBreederMode.value = enabled
        prefs.edit().putBoolean("is_breeder_mode", enabled).apply()
        AppColors.setBreederMode(enabled)
    }

    // A blank id falls back to the "default" apiary
    private fun getApiaryId(): String = _apiaryId.value.ifBlank { "default" }

    /**
     * The local row is written first, updated if it exists and inserted otherwise, so the new name
     * shows even offline. A failed PATCH is only logged and the local name stays.
     */
    fun renameApiaryLocal(newName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val entity = db.apiaryDao().getApiaryById(getApiaryId()).firstOrNull()
            if (entity != null) {
                db.apiaryDao().update(entity.copy(name = newName))
            } else {
                db.apiaryDao().insert(ApiaryEntity(getApiaryId(), newName))
            }
            // Remote sync: errors are only logged
            try {
                val response = api.updateApiary(getApiaryId(), ApiaryPatchRequest(newName))
                if (!response.isSuccessful) {
                    Log.e("ApiaryViewModel", "Failed to sync apiary rename: " + response.code())
                }
            } catch (e: Exception) {
                Log.e("ApiaryViewModel", "Error syncing apiary rename: " + e.message)
            }
        }
    }

    /**
     * The apiary is created inside an IO coroutine, and the block receives that coroutine's scope.
     */
    fun createNewApiary(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            CreateNewApiaryBlock(name, this@ApiaryViewModel)(this)
        }
    }

    /**
     * Runs on Main so it can read allApiaries.value, then moves to IO only for the deletion. It
     * refuses to remove the last apiary.
     */
    fun deleteApiary(targetApiaryId: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.Main) {
            val apiaries = allApiaries.value
            if (apiaries.size <= 1) {
                Log.w("ApiaryViewModel", "Cannot delete the last remaining apiary")
                return@launch
            }
            // Deleting the active apiary switches to the first of the others
            val nextApiaryId = if (targetApiaryId == getApiaryId()) {
                // The successor is chosen before deleting, while the list still holds it. Example:
                // with apiaries A, B and C and B active, deleting B selects A. Deleting C while B
                // is active gives null and B stays selected.
                apiaries.firstOrNull { it.id != targetApiaryId }?.id ?: "default"
            } else {
                null
            }
            // The block reports whether the deletion went through. Only then is the successor
            // selected and onSuccess called, back on Main.
            val deleted = withContext(Dispatchers.IO) {
                DeleteApiaryBlock(this@ApiaryViewModel, targetApiaryId)(this)
            }
            if (!deleted) return@launch
            if (nextApiaryId != null) {
                selectApiary(nextApiaryId)
            }
            onSuccess()
        }
    }

    /**
     * Moves forward with wrap-around.
     */
    fun switchToNextApiary() {
        val apiaries = allApiaries.value
        if (apiaries.size <= 1) return
        val index = apiaries.indexOfFirst { it.id == getApiaryId() }
        // Example: three apiaries with the current one at index 2 give (2 + 1) % 3 = 0, the first.
        // If the current id is not in the list, index -1 gives 0.
        selectApiary(apiaries[(index + 1) % apiaries.size].id)
    }

    /**
     * Moves backward with wrap-around.
     */
    fun switchToPreviousApiary() {
        val apiaries = allApiaries.value
        if (apiaries.size <= 1) return
        val index = apiaries.indexOfFirst { it.id == getApiaryId() }
        // Index 0, or -1 for an id not in the list, jumps to the last apiary. With three apiaries,
        // index 0 goes to index 2.
        selectApiary(apiaries[if (index <= 0) apiaries.size - 1 else index - 1].id)
    }

    /**
     * Re-selecting the current id is a no-op, so polling is not restarted needlessly.
     */
    internal fun selectApiary(id: String) {
        if (_apiaryId.value == id) return
        _apiaryId.value = id
        // The id must be saved before startPolling, because startPolling reads it back from
        // sessionManager rather than from _apiaryId.
        sessionManager.saveApiaryId(id)
        startPolling()
        Log.i("ApiaryViewModel", "\u2713 Switched to apiary: " + id)
    }

    fun setWorkTab(tab: WorkTab) { _selectedWorkTab.value = tab }
    fun setGrouping(grouping: WorkGrouping) { _selectedGrouping.value = grouping }
    fun setWorkDate(date: String) { _selectedWorkDate.value = date }

    fun updateSearchQuery(query: String) { searchQuery.value = query }
    fun updateFilter(filter: String?) { selectedFilter.value = filter }

    /**
     * Only the mode flow changes here. The new mode's history is bounded by its own stored session
     * start; clearSession is not called.
     */
    fun setMode(mode: RecordMode) {
        _currentMode.value = mode
    }

    /**
     * Lower-case Russian trigger words ("record it", "start", "fix"). They are matched as
     * substrings of the lower-cased partial text, so a longer word containing "старт" also starts
     * a chunk.
     */
    private val START_KEYWORDS = listOf("запиши", "старт", "фикс")
    /**
     * The stop words ("stop", "enough") are matched the same way, but only while a chunk is
     * recording.
     */
    private val STOP_KEYWORDS = listOf("стоп", "хватит")

    /**
     * Runs as a two-state machine on every partial recognizer result.
     */
    private fun handleHandsFreePartial(partial: String) {
        val text = partial.lowercase()
        // Idle state. A start word opens a chunk and clears both the recognizer buffer and the
        // transcript, so text spoken before the keyword is not saved.
        if (!_isChunkRecording.value) {
            if (START_KEYWORDS.any { text.contains(it) }) {
                _isChunkRecording.value = true
                feedbackHelper.playStartFeedback()
                sttHelper?.clearBuffer()
                _sttTranscript.value = ""
                resetHandsFreeTimer()
            }
        } else {
            // Recording state. Any partial result counts as speech and restarts the 60 s silence
            // timer.
            resetHandsFreeTimer()
            // The partial that holds the stop word becomes the chunk text, and the stop words are
            // removed from it in stopHandsFreeChunk.
            if (STOP_KEYWORDS.any { text.contains(it) }) {
                _sttTranscript.value = partial
                stopHandsFreeChunk()
            }
        }
    }

    /**
     * Ends a chunk. Safe to call twice, because the guard below returns once the flag is already
     * false.
     */
    private fun stopHandsFreeChunk() {
        // Timer, stop signal and the final result can all call this, and only the first call does
        // any work.
        if (!_isChunkRecording.value) return
        _isChunkRecording.value = false
        handsFreeTimerJob?.cancel()
        feedbackHelper.playStopFeedback()

        // Strip the start/stop keywords from the spoken text
        var cleanedText = _sttTranscript.value.trim()
        // Every occurrence is removed, including inside longer words. Example: "запиши улей пять
        // стоп" becomes " улей пять стоп", then " улей пять ", then "улей пять" after the trim.
        cleanedText = cleanedText.replace(Regex("(?i)(${START_KEYWORDS.joinToString("|")})"), "")
        cleanedText = cleanedText.replace(Regex("(?i)(${STOP_KEYWORDS.joinToString("|")})"), "").trim()

        // A chunk that holds only keywords or silence saves nothing, but the buffer and transcript
        // are still cleared below.
        if (cleanedText.isNotBlank()) {
            // An empty path marks a text-only record whose content is the transcript.
            saveRecordToDb(path = "", transcript = cleanedText)
            // Only QUESTION mode expects a server answer, so only then does the answer polling
            // start.
            if (_currentMode.value == RecordMode.QUESTION) {
                startPollingForAnswer()
            }
        }
        sttHelper?.clearBuffer()
        _sttTranscript.value = ""
    }

    /**
     * Each call cancels the previous timer, so a single countdown runs at a time.
     */
    private fun resetHandsFreeTimer() {
        handsFreeTimerJob?.cancel()
        handsFreeTimerJob = viewModelScope.launch {
            // 60000 ms = 60 s without a new partial result ends the chunk.
            delay(60000)
            if (_isChunkRecording.value) {
                stopHandsFreeChunk()
            }
        }
    }

    /**
     * The recognizer is built once and reused. Its callbacks feed the same hands-free state
     * machine.
     */
    private fun getSttHelper(): SpeechRecognizerHelper {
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
        // The helper was assigned just above or on an earlier call.
        return sttHelper!!
    }

    /**
     * The session flag chooses the capture path again on each call: native STT chunks or a
     * recorded audio file.
     */
    fun toggleRecording() {
        val isNativeSttMode = sessionManager.isNativeSttEnabled()
        
        // Stopping. The recording flag is cleared first, whichever path is used.
        if (_isRecording.value) {
            _isRecording.value = false
            
            if (isNativeSttMode) {
                if (_isChunkRecording.value) {
                    stopHandsFreeChunk()
                }
                getSttHelper().stop()
            } else {
                // A null path from the recorder means nothing was captured, so no record is saved.
                val path = audioRecorder.stop()
                path?.let { 
                    saveRecordToDb(it)
                    if (_currentMode.value == RecordMode.QUESTION) {
                        startPollingForAnswer()
                    }
                }
            }
        } else {
            // Starting native STT also resets chunk state, so no chunk is open until a start word
            // is heard.
            if (isNativeSttMode) {
                _sttTranscript.value = ""
                _isChunkRecording.value = false
                getSttHelper().start()
                _isRecording.value = true
            } else {
                // In file mode the flag follows the recorder's own result, so a failed start
                // leaves isRecording false.
                if (audioRecorder.start()) {
                    _isRecording.value = true
                }
            }
        }
    }

    /**
     * Stores the record locally, hands the upload to WorkManager and starts status polling. The
     * coroutine reads the mode when it runs, not when it was called.
     */
    private fun saveRecordToDb(path: String, transcript: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // Makes sure the apiary row exists before a record refers to it.
            offlineRepository.ensureApiaryExists(getApiaryId())
            val record = RecordEntity(
                id = UUID.randomUUID().toString(),
                apiaryId = getApiaryId(),
                filePath = path,
                localTimestamp = Instant.now().toString(),
                syncStatus = SyncStatus.SYNCING,
                mode = _currentMode.value,
                transcript = transcript
            )
            // Each record gets a fresh UUID and starts as SYNCING; the upload itself is left to
            // SyncWorker.
            recordDao.insert(record)
            Log.d("ApiaryViewModel", "✓ Record saved locally: ${record.id}, path: $path")

            // Builds a one-off SyncWorker request for the upload.
            val syncWorkRequest = OneTimeWorkRequestBuilder<SyncWorker>()
                .build()
            
            Log.d("CHAT_DEBUG", "⏳ Enqueuing SyncWorker [REPLACE] for work: audio_sync_work")
            // The unique name with REPLACE cancels any pending "audio_sync_work" request, so one
            // sync request stays queued for all unsent records.
            WorkManager.getInstance(getApplication()).enqueueUniqueWork(
                "audio_sync_work",
                ExistingWorkPolicy.REPLACE,
                syncWorkRequest
            )
            
            Log.d("CHAT_DEBUG", "▶ Triggering pollRecordStatus for ${record.id}")
            // Polling is keyed by the local id, and pollRecordStatus itself skips ids that are
            // already being polled.
            pollRecordStatus(record.id)
        }
    }

    /**
     * Asks the server for the latest question every 3 s until one with status "UNREAD" arrives.
     * Server and connection errors are logged and the loop goes on.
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
                                _latestAssistantQuestion.value = Question(
                                    id = data.id ?: "",
                                    answer = data.answer ?: "",
                                    status = data.status ?: ""
                                )
                                // Clearing the flag ends the while loop after the current delay.
                                _isWaitingForAnswer.value = false
                            }
                        }
                    } else {
                        Log.e("Polling", "Server error during polling answer: ${response.code()}")
                    }
                } catch (e: Exception) {
                    Log.e("Polling", "Connection error during polling answer", e)
                }
                // 3000 ms between requests, whether the request succeeded or failed.
                delay(3000)
            }
        }
    }

    /**
     * Does nothing when no question is shown.
     */
    fun dismissQuestion() {
        val currentQuestion = _latestAssistantQuestion.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.markQuestionAsRead(getApiaryId(), currentQuestion.id)
                // The question stays visible unless the server accepts the read mark; exceptions
                // are swallowed.
                if (response.isSuccessful) {
                    _latestAssistantQuestion.value = null
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * These lookups wrap the DAO flows and hand the ViewModel to the helper flows that map
     * entities to UI models.
     */
    fun getInspectionById(id: String): Flow<InspectionUiModel?> = 
        InspectionByIdFlow(inspectionDao.getInspectionById(id), this)

    fun getLatestInspectionForHive(hiveNumber: Int): Flow<InspectionUiModel?> =
        LatestInspectionForHiveFlow(inspectionDao.getLatestInspectionForHive(hiveNumber), this)

    fun getInspectionHistoryForHive(hiveNumber: Int): Flow<List<InspectionUiModel>> =
        InspectionHistoryForHiveFlow(inspectionDao.getAllInspectionsForHive(hiveNumber), this)

    /**
     * The queen is looked up by hive number alone; no apiary id is passed.
     */
    fun getQueenByHiveNumber(hiveNumber: Int): Flow<QueenEntity?> {
        return db.queenDao().getQueenByHiveNumber(hiveNumber)
    }

    /**
     * The deletion is queued as pending before the server call. If the device is offline or the
     * request fails, it stays queued for later.
     */
    fun deleteInspection(id: String, onSuccess: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Add to pending deletions for offline-first approach
            val context = getApplication<Application>().applicationContext
            // The pending entry holds the entity id, the "INSPECTION" type and the current apiary
            // id.
            com.norsavia.sync.PendingDeletionManager.addDeletion(
                context = context,
                deletion = com.norsavia.sync.PendingDeletion(
                    entityId = id,
                    entityType = "INSPECTION",
                    apiaryId = getApiaryId()
                )
            )

            try {
                // Delete from server
                val response = api.deleteInspection(getApiaryId(), id)
                // Only a successful response takes the entry out of the pending list.
                if (response.isSuccessful) {
                    Log.d(TAG, "Successfully deleted inspection $id from server")
                    // Remove from pending deletions
                    com.norsavia.sync.PendingDeletionManager.removeDeletion(
                        context = context,
                        entityId = id,
                        entityType = "INSPECTION"
                    )
                } else {
                    Log.e(TAG, "Failed to delete inspection $id from server: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting inspection $id from server, offline deletion queued", e)
            }
            
            // Delete from local database
            inspectionDao.deleteInspection(id)
            
            // The local row is deleted whatever the server result, and onSuccess always runs on
            // Main afterwards.
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        }
    }

    /**
     * An unknown id does nothing. Otherwise the row is changed locally first, and the repository
     * takes care of the server side.
     */
    fun updateInspection(id: String, hiveNumber: Int, transcription: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the row once instead of observing it.
            val inspection = inspectionDao.getInspectionByIdOnce(id) ?: return@launch
            val updated = inspection.copy(
                hiveNumber = hiveNumber,
                transcription = transcription,
                locallyModifiedAt = System.currentTimeMillis()
            )
            // locallyModifiedAt is set to the current time in milliseconds along with the new
            // fields.
            inspectionDao.updateInspection(updated)
            Log.i(TAG, "✓ Inspection $id updated locally (protected)")
            
            // Pass the update on to the repository
            offlineRepository.updateInspection(getApiaryId(), id, hiveNumber, transcription)
        }
    }

    /**
     * completedSteps is a comma-separated list of step offsets, and this flips one of them.
     */
    fun toggleQueenBatchTaskCompletion(batchId: String, offset: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val batch = db.queenBatchDao().getBatchByIdOnce(batchId) ?: return@launch
            // A null or empty value gives an empty list, and empty pieces from stray commas are
            // dropped.
            val completed = batch.completedSteps?.split(",")
                ?.filter { it.isNotEmpty() }
                ?.toMutableList() ?: mutableListOf()
            
            val offsetStr = offset.toString()
            // Example: "3,7" with offset 7 gives "3"; with offset 5 it gives "3,7,5".
            if (completed.contains(offsetStr)) {
                completed.remove(offsetStr)
            } else {
                completed.add(offsetStr)
            }
            
            // Removing the last step joins to "", not null.
            val updated = batch.copy(completedSteps = completed.joinToString(","))
            
            // Use repository to handle update and sync
            offlineRepository.updateQueenBatch(getApiaryId(), updated)
        }
    }

    // ── Inspection CRUD ─────────────────────────────────────────────────────────

    fun toggleTaskCompletion(inspectionId: String, taskText: String) {
        // Queen batch task ids look like "queen_batch_<batchId>_<offset>"
        if (inspectionId.startsWith("queen_batch_")) {
            // The split uses the last underscore, so batch ids may themselves contain underscores.
            val withoutPrefix = inspectionId.removePrefix("queen_batch_")
            // Example: "queen_batch_ab_12_9" gives batch "ab_12" and offset 9.
            val lastUnderscore = withoutPrefix.lastIndexOf('_')
            if (lastUnderscore != -1) {
                val batchId = withoutPrefix.substring(0, lastUnderscore)
                // A non-numeric tail returns before any coroutine is launched, and an id with no
                // underscore after the prefix does nothing.
                val offset = withoutPrefix.substring(lastUnderscore + 1).toIntOrNull() ?: return
                toggleQueenBatchTaskCompletion(batchId, offset)
            }
            return
        }
        // Normal inspection flow
        viewModelScope.launch(Dispatchers.IO) {
            // Normal inspections keep their planned tasks as a JSON array of objects inside
            // plannedTasks.
            val insp = inspectionDao.getInspectionByIdOnce(inspectionId) ?: return@launch
            try {
                val gson = Gson()
                // The tasks are read into mutable maps so their flags can be changed in place and
                // written back as JSON.
                val token = object : com.google.gson.reflect.TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
                val tasks: MutableList<MutableMap<String, Any?>> =
                    gson.fromJson(insp.plannedTasks, token) ?: mutableListOf()

                var changed = false
                // Every task whose text matches, ignoring case, is toggled, so duplicates all
                // change. Each flips from its own current value.
                tasks.forEach { task ->
                    val text = task["text"]?.toString() ?: task["name"]?.toString() ?: ""
                    // The text comes from "text", or "name" when "text" is missing.
                    if (text.equals(taskText, ignoreCase = true)) {
                        // "completed" wins over "isCompleted" when both are present, and a missing
                        // flag counts as false.
                        val currentlyCompleted = (task["completed"] as? Boolean) ?: (task["isCompleted"] as? Boolean) ?: false
                        task["completed"] = !currentlyCompleted
                        task["isCompleted"] = !currentlyCompleted
                        changed = true
                    }
                }
                // Without a match nothing is written and locallyModifiedAt stays the same.
                if (!changed) return@launch

                val updatedJson = gson.toJson(tasks)
                val updated = insp.copy(plannedTasks = updatedJson, locallyModifiedAt = System.currentTimeMillis())
                inspectionDao.updateInspection(updated)
                Log.i(TAG, "✓ Task '$taskText' toggled in inspection $inspectionId")

                // The repository gets the stored hive number and transcription together with the
                // new task JSON.
                offlineRepository.updateInspection(
                    getApiaryId(),
                    inspectionId,
                    insp.hiveNumber,
                    insp.transcription ?: "",
                    updatedJson
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error toggling task completion", e)
            }
        }
    }

    /**
     * Unlike toggleTaskCompletion, this only ever marks tasks done and never clears them.
     */
    fun markAllTasksCompleted(inspectionId: String, taskTexts: List<String>) {
        // Queen batch ids are parsed by their last underscore, as in toggleTaskCompletion.
        if (inspectionId.startsWith("queen_batch_")) {
            // Format: "queen_batch_[batchId]_[taskIndex]"
            val content = inspectionId.removePrefix("queen_batch_")
            // Everything before the last underscore is the batch id and the rest is the step
            // number.
            val lastUnderscore = content.lastIndexOf('_')
            if (lastUnderscore != -1) {
                val batchId = content.substring(0, lastUnderscore)
                val taskIndex = content.substring(lastUnderscore + 1).toIntOrNull()
                if (taskIndex != null) {
                    viewModelScope.launch(Dispatchers.IO) {
                        // A missing batch ends the coroutine without changes.
                        val batch = db.queenBatchDao().getBatchByIdOnce(batchId) ?: return@launch
                        val currentSteps = batch.completedSteps?.split(",")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
                        // A step that is already listed writes nothing, so repeated calls do not
                        // add duplicates.
                        if (!currentSteps.contains(taskIndex.toString())) {
                            currentSteps.add(taskIndex.toString())
                            val newSteps = currentSteps.joinToString(",")
                            offlineRepository.updateQueenBatch(getApiaryId(), batch.copy(
                                completedSteps = newSteps
                            ))
                        }
                    }
                }
            }
            return
        }

        // Normal inspections: every planned task whose name appears in taskTexts, ignoring case,
        // is marked done.
        viewModelScope.launch(Dispatchers.IO) {
            val inspection = inspectionDao.getInspectionByIdOnce(inspectionId) ?: return@launch
            
            try {
                val gson = com.google.gson.Gson()
                val type = object : com.google.gson.reflect.TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
                val tasks: MutableList<MutableMap<String, Any?>> = gson.fromJson(inspection.plannedTasks, type) ?: mutableListOf()
                
                var hasChanges = false
                // Both "completed" and "isCompleted" are set to true, the same two keys
                // toggleTaskCompletion writes.
                for (task in tasks) {
                    val taskName = task["text"]?.toString() ?: task["name"]?.toString() ?: ""
                    // Names come from "text", or "name" when "text" is missing, as in
                    // toggleTaskCompletion.
                    if (taskTexts.any { it.equals(taskName, ignoreCase = true) }) {
                        task["completed"] = true
                        task["isCompleted"] = true
                        hasChanges = true
                    }
                }
                
                // Nothing is saved and locallyModifiedAt stays the same unless at least one task matched.
                if (hasChanges) {
                    // The whole task list is written back, including tasks that did not match.
                    val newTasksJson = gson.toJson(tasks)
                    val updatedInspection = inspection.copy(
                        plannedTasks = newTasksJson,
                        locallyModifiedAt = System.currentTimeMillis()
                    )
                    inspectionDao.updateInspection(updatedInspection)
                    Log.i("ApiaryViewModel", "✓ All tasks marked completed in inspection ${inspectionId}")
                    
                    offlineRepository.updateInspection(getApiaryId(), inspectionId, inspection.hiveNumber, inspection.transcription ?: "", newTasksJson)
                }
            } catch (e: Exception) {
                Log.e("ApiaryViewModel", "Error marking all tasks completed", e)
            }
        }
    }

    // ========== Queens / Inventory ==========

    fun attachQueenToHive(queenId: String, hiveNumber: Int) {
        // The queen gets status "LAYING", the given hive and today's date in ISO yyyy-MM-dd form.
        viewModelScope.launch {
            val today = java.time.LocalDate.now().toString()
            offlineRepository.updateQueenStatus(getApiaryId(), queenId, "LAYING", hiveNumber, today)
        }
    }

    // ========== Reorganisation ==========

    fun deleteReorgOperation(operationId: String) {
        // The operation is removed through the repository.
        viewModelScope.launch {
            offlineRepository.deleteReorgOperation(operationId)
        }
    }

    /**
     * Approval sets the status to "APPROVED"; no other field is touched.
     */
    fun approveReorgOperation(operationId: String) {
        viewModelScope.launch {
            offlineRepository.updateReorgOperationStatus(operationId, "APPROVED")
        }
    }

    /**
     * The repository gets the application context together with the operation and apiary ids.
     */
    fun applyReorgStep(operationId: String) {
        viewModelScope.launch {
            offlineRepository.applyReorgStep(getApplication<Application>().applicationContext, operationId, getApiaryId())
        }
    }

    /**
     * An id missing from the cached reorgOperations list does nothing.
     */
    fun selectReorgQueen(operationId: String, queenHiveId: String) {
        viewModelScope.launch {
            // Only survivedQueenHiveId is replaced; the rest of the operation is saved unchanged.
            val rOp = reorgOperations.value.find { it.id == operationId }
            if (rOp != null) {
                val updated = rOp.copy(survivedQueenHiveId = queenHiveId)
                offlineRepository.saveReorgOperation(updated)
            }
        }
    }

    /**
     * Turns a PENDING_PAIR merge into a two-hive DRAFT. Example: sources ["4"] with partner 9
     * become sources ["4","9"] and target ["4"], and another PENDING_PAIR operation whose sources
     * include 9 is deleted.
     */
    fun assignReorgPair(operationId: String, partnerHiveNumber: Int) {
        viewModelScope.launch {
            val operations = reorgOperations.value
            // An unknown id ends the call without changes.
            val rOp = operations.find { it.id == operationId } ?: return@launch
            // An operation with no source hive cannot be paired and is left as is.
            val sourceNumStr = rOp.sourceHiveIds.firstOrNull() ?: return@launch
            
            // Обновляем текущую операцию: назначаем пару и переводим в DRAFT
            val updatedRop = rOp.copy(
                sourceHiveIds = listOf(sourceNumStr, partnerHiveNumber.toString()),
                targetHiveIds = listOf(sourceNumStr),
                status = "DRAFT"
            )
            offlineRepository.saveReorgOperation(updatedRop)
            
            // Удаляем операцию-близнеца (второй старый номер)
            val partnerOp = operations.find { 
                // The same list snapshot is used for the lookup. The twin must differ from the
                // current operation and still be PENDING_PAIR.
                it.id != operationId && 
                it.status == "PENDING_PAIR" &&
                it.sourceHiveIds.any { num -> num.toIntOrNull() == partnerHiveNumber } 
            } ?: return@launch
            offlineRepository.deleteReorgOperation(partnerOp.id)
        }
    }

    // Вспомогательная функция: преобразует относительные даты ("завтра", "послезавтра",
    // "неделя", "месяц") в дату формата dd.MM.yyyy, отсчитывая от baseDate.
    private fun resolveExplicitDate(dateStr: String?, baseDate: ZonedDateTime): String {
        // A null input gives "", which processedPlanned then stores as the task date.
        if (dateStr == null) return ""
        // Matching runs on the trimmed lower-case text, but unmatched input is returned in its
        // original form.
        val str = dateStr.trim().lowercase()
        return try {
            // The order of the checks matters. "послезавтра" contains "завтра" and "две недел"
            // contains "недел", so the longer phrases must be tested first.
            val targetDate = when {
                // "The day after tomorrow" adds 2 days.
                str.contains("послезавтра") -> baseDate.plusDays(2)
                str.contains("завтра") -> baseDate.plusDays(1)
                // "Two weeks" adds 14 days; any other text containing "недел" (week) adds 7.
                str.contains("две недел") -> baseDate.plusDays(14)
                str.contains("недел") -> baseDate.plusDays(7)
                str.contains("месяц") -> baseDate.plusMonths(1)
                else -> return dateStr
            }
            // Example: a base day D and "через месяц" give D plus one month, formatted as
            // dd.MM.yyyy.
            targetDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (e: Exception) {
            dateStr
        }
    }

    /** The helper flows call the member extension below in this form. */
    @JvmName("toSafeUiModelOf")
    fun toSafeUiModel(entity: InspectionEntity): InspectionUiModel = entity.toSafeUiModel()

    fun InspectionEntity.toSafeUiModel(): InspectionUiModel {
        // Reads an integer observation value, 0 when missing or not a number
        fun getInt(map: Map<String, String>, key: String): Int =
            try {
                map[key]?.toIntOrNull() ?: 0
            } catch (e: Exception) {
                0
            }

        // Sums the amounts of all materials whose name contains one of the given names
        fun getMatCount(list: List<Map<String, Any>>, vararg names: String): Int =
            try {
                // Names are compared in upper case with Locale.ROOT, so "вощина новая" matches
                // "Вощина". Amounts are parsed as Double and cut to Int: "2.7" counts 2, and a
                // non-number counts 0.
                list.filter { material ->
                    val name = (material["name"]?.toString() ?: "").uppercase(Locale.ROOT)
                    names.any { name.contains(it.uppercase(Locale.ROOT)) }
                }.sumOf { material ->
                    (material["amount"]?.toString() ?: "0").toDoubleOrNull()?.toInt() ?: 0
                }
            } catch (e: Exception) {
                0
            }

        // One Gson instance serves every parse in this conversion.
        val gson = Gson()

        // observations must be a JSON object. Null, blank or invalid text gives an empty map.
        val obsJsonMap: Map<String, JsonElement> = try {
            if (!observations.isNullOrBlank()) {
                val parsed: Map<String, JsonElement>? =
                    gson.fromJson(observations, object : TypeToken<Map<String, JsonElement>>() {}.type)
                parsed ?: emptyMap()
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }

        // targetHives must be a JSON array of numbers.
        val targetHives: List<Int> = try {
            val element = obsJsonMap["targetHives"]
            if (element != null && element.isJsonArray) {
                // One element that is not a number fails the whole list, which becomes empty.
                element.asJsonArray.map { it.asInt }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // targetHives is left out of the display map. Primitives become their string form, so 3
        // and "3" both read "3", while objects, arrays and JSON null become their JSON text.
        val observationsMap: Map<String, String> = obsJsonMap
            .filter { it.key != "targetHives" }
            .mapValues { (_, value) -> if (value.isJsonPrimitive) value.asString else value.toString() }

        // Completed tasks may be plain strings or objects. An error in any element empties the
        // whole list.
        val completedList: List<String> = try {
            if (!completedTasks.isNullOrBlank()) {
                val listType = object : TypeToken<List<JsonElement>>() {}.type
                val parsed: List<JsonElement>? = gson.fromJson(completedTasks, listType)
                (parsed ?: emptyList()).map { element ->
                    val text = when {
                        // Plain string or number entries are used as they are.
                        element.isJsonPrimitive -> element.asString
                        // Objects take their label from "text", then "name", then "type".
                        element.isJsonObject -> {
                            val obj = element.asJsonObject
                            // A JSON null in one of these fields makes asString throw, which
                            // empties the list through the outer catch.
                            val base = obj.get("text")?.asString
                                ?: obj.get("name")?.asString
                                ?: obj.get("type")?.asString
                                ?: ""
                            val amount = obj.get("amount")?.asString ?: ""
                            // Example: {"name":"feed","amount":2} becomes "feed: 2".
                            if (amount.isNotEmpty()) "$base: $amount" else base
                        }
                        else -> element.toString()
                    }
                    // The text is upper-cased before the Dictionary lookup, and empty labels are
                    // dropped afterwards.
                    if (text.isNotEmpty()) Dictionary.translateValue(text.uppercase(Locale.ROOT)) else ""
                }.filter { it.isNotEmpty() }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // Works out the inspection time in the device zone. A missing date means the current time.
        val time: ZonedDateTime = try {
            if (date.isNullOrBlank()) {
                ZonedDateTime.now(ZoneId.systemDefault())
            } else {
                // Stray quote characters are removed before parsing.
                val clean = date.trim().replace("\"", "")
                try {
                    // A "yyyy-MM-dd HH:mm:ss" value gets a "T" in place of the space so the ISO
                    // parsers accept it.
                    val normalized = if (clean.contains(" ") && !clean.contains("T")) clean.replace(" ", "T") else clean
                    // A "Z", a "+" offset, or a "-" offset after the "T" sends the value to the
                    // zoned parser, which converts it into the device zone.
                    if (normalized.contains("Z") || normalized.contains("+") ||
                        normalized.substringAfter("T", "").contains("-")
                    ) {
                        ZonedDateTime.parse(normalized).withZoneSameInstant(ZoneId.systemDefault())
                    } else if (normalized.length >= 19) {
                        LocalDateTime.parse(normalized.substring(0, 19)).atZone(ZoneId.systemDefault())
                    } else if (normalized.length >= 10) {
                        // A bare date means midnight at the start of that day.
                        LocalDate.parse(normalized.substring(0, 10)).atStartOfDay(ZoneId.systemDefault())
                    } else {
                        // Shorter text throws on purpose so the fallback parsers below get a try.
                        throw Exception("Unknown format")
                    }
                } catch (e: Exception) {
                    // The fallbacks parse the un-normalized text, first as an Instant and then as
                    // an offset date-time, before falling back to now.
                    try {
                        Instant.parse(clean).atZone(ZoneId.systemDefault())
                    } catch (e: Exception) {
                        try {
                            OffsetDateTime.parse(clean).atZoneSameInstant(ZoneId.systemDefault())
                        } catch (e: Exception) {
                            Log.w("DATE_PARSE", "Failed to parse date: $clean, falling back to now")
                            ZonedDateTime.now(ZoneId.systemDefault())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ZonedDateTime.now(ZoneId.systemDefault())
        }

        // plannedTasks is parsed as a list of loose maps; null, blank or invalid text gives an
        // empty list.
        val plannedList: List<Map<String, Any>> = try {
            if (!plannedTasks.isNullOrBlank()) {
                val parsed: List<Map<String, Any>>? =
                    gson.fromJson(plannedTasks, object : TypeToken<List<Map<String, Any>>>() {}.type)
                parsed ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // The materials spent are parsed the same way and are used only for the frame counts
        // below.
        val materialsSpentList: List<Map<String, Any>> = try {
            if (!materials.isNullOrBlank()) {
                val parsed: List<Map<String, Any>>? =
                    gson.fromJson(materials, object : TypeToken<List<Map<String, Any>>>() {}.type)
                parsed ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // Sets each planned task's "date" to the dd.MM.yyyy form that the works screen compares
        // against.
        val processedPlanned: List<Map<String, Any>> = try {
            plannedList.map { task ->
                try {
                    Log.d("DEBUG_WORKS", "Parsing task: $task")
                    val mutableTask = task.toMutableMap()
                    val dateStr = task["date"]?.toString()
                    // A missing or blank date is stored as "".
                    val formatted = if (!dateStr.isNullOrBlank()) {
                        try {
                            // This formatter is not used; the parse below does the work.
                            val formatter = if (dateStr.length == 10) {
                                DateTimeFormatter.ISO_LOCAL_DATE
                            } else {
                                DateTimeFormatter.ISO_ZONED_DATE_TIME
                            }
                            // Ten characters are read as an ISO date. Anything else is read as an
                            // ISO zoned date-time and formatted in its own zone.
                            val parsed = if (dateStr.length == 10) {
                                LocalDate.parse(dateStr).atStartOfDay(ZoneId.systemDefault())
                            } else {
                                ZonedDateTime.parse(dateStr)
                            }
                            parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                        } catch (e: Exception) {
                            // An already formatted "dd.MM.yyyy" value is also ten characters long
                            // and fails the ISO parse. It lands here, comes back unchanged and
                            // matches the pattern, so it is kept.
                            val resolved = resolveExplicitDate(dateStr, time)
                            // An unresolved relative date falls back to the day after the inspection
                            if (resolved == dateStr && !Regex("\\d{2}\\.\\d{2}\\.\\d{4}").matches(dateStr)) {
                                time.plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                            } else {
                                resolved
                            }
                        }
                    } else {
                        ""
                    }
                    // The normalized date replaces the original, and all other task fields are
                    // kept.
                    mutableTask["date"] = formatted
                    mutableTask
                } catch (e: Exception) {
                    // If processing one task fails, that task's date becomes the day after the
                    // inspection and the other tasks are unaffected.
                    Log.e("DEBUG_WORKS", "Error parsing task, using fallback", e)
                    val fallbackTask = task.toMutableMap()
                    fallbackTask["date"] = time.plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                    fallbackTask
                }
            }
        } catch (e: Exception) {
            Log.e("DEBUG_WORKS", "Global error in plannedList processing", e)
            emptyList()
        }

        // The serialized tasks carry the normalized dates, and "[]" is the fallback.
        val plannedJson = try {
            gson.toJson(processedPlanned)
        } catch (e: Exception) {
            "[]"
        }

        // Each line reads "label: value". "true" and "false" in any case become "Да" and "Нет"
        // (yes and no), and other values go through the Dictionary.
        val observationLines: List<String> = try {
            observationsMap.map { (key, value) ->
                val label = Dictionary.translateKey(key)
                val lower = value.lowercase(Locale.ROOT)
                "$label: " + when (lower) {
                    "true" -> "Да"
                    "false" -> "Нет"
                    else -> Dictionary.translateValue(value)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }

        // Only the hour and minute of the parsed time are shown.
        val timeStr = try {
            time.format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (e: Exception) {
            ""
        }

        // The arguments are positional. The count of observations leaves out targetHives. Each
        // frame count adds the materials to the observation value: a "Вощина" material with amount
        // "3" plus parts.frame_foundation "2" gives 5.
        return InspectionUiModel(
            id,
            hiveNumber,
            Dictionary.formatRussianDate(date),
            timeStr,
            transcription ?: "",
            observationsMap.size,
            completedList.size,
            processedPlanned.size,
            observationLines,
            completedList,
            plannedJson,
            getInt(observationsMap, "brood.frames_eggs"),
            getInt(observationsMap, "brood.frames_open"),
            getInt(observationsMap, "brood.frames_capped"),
            getInt(observationsMap, "stores.protein"),
            getInt(observationsMap, "stores.level"),
            getMatCount(materialsSpentList, "PARTS.FRAME_FOUNDATION", "Вощина") +
                getInt(observationsMap, "parts.frame_foundation"),
            getMatCount(materialsSpentList, "PARTS.FRAME_DRAWN", "Сушь") +
                getInt(observationsMap, "parts.frame_drawn"),
            observationsMap,
            targetHives
        )
    }

    /**
     * Watches one record's processing status. When it finishes as DONE, any reorganisation intent
     * in the answer is turned into a stored operation.
     */
    internal fun pollRecordStatus(recordId: String) {
        // A record that is already being polled is skipped.
        if (activePolls.contains(recordId)) return
        activePolls.add(recordId)

        Log.d("CHAT_DEBUG", "▶ Started polling for record: $recordId")

        // Launched without a dispatcher, so the loop runs on viewModelScope's default dispatcher.
        viewModelScope.launch {
            // Give the server a moment before the first status check.
            delay(3_000L)

            // The loop runs while the status is PROCESSING and fewer than 40 checks have been
            // made.
            var status = "PROCESSING"
            var attempts = 0
            // The total is the first 3 s wait plus up to 40 checks 3 s apart, about 123 s plus
            // request time. After that the status stays PROCESSING and no reorganisation is
            // created.
            val maxAttempts = 40 // Max ~2 minutes (40 * 3s)

            while (status == "PROCESSING" && attempts < maxAttempts) {
                // Try to fetch the latest status from the backend directly
                val currentRecordForLog = recordDao.getRecordByIdSync(recordId)
                val serverIdForLog = currentRecordForLog?.serverRecordId ?: "null"
                
                Log.d("CHAT_DEBUG", "⏳ Polling record $recordId (serverId: $serverIdForLog) (attempt ${attempts + 1})...")
                
                // The repository is asked by local id on every pass; the serverRecordId read above
                // is only logged.
                val fetchedStatus = offlineRepository.fetchRecordStatus(recordId)

                // A null result counts as still processing.
                status = fetchedStatus ?: "PROCESSING"

                if (status == "PROCESSING") {
                    delay(3_000L)
                    attempts++
                }
            }

            Log.d("CHAT_DEBUG", "✓ Polling finished for $recordId. Final status: $status")

            // The id is released before the answer is parsed, so a later call can poll this record
            // again.
            activePolls.remove(recordId)

            // After successful status sync, check whether the answer carries a reorg intent
            if (status == "DONE") {
                // The intent is looked for only when the answer text contains "_reorgIntent".
                try {
                    val record = recordDao.getRecordByIdSync(recordId)
                    val answer = record?.answer
                    if (answer != null && answer.contains("_reorgIntent")) {
                        val gson = Gson()
                        @Suppress("UNCHECKED_CAST")
                        val parsed = gson.fromJson(answer, Map::class.java) as Map<String, Any?>
                        @Suppress("UNCHECKED_CAST")
                        val reorg = parsed["_reorgIntent"] as? Map<String, Any?> ?: return@launch
                        val type = reorg["type"] as? String ?: return@launch
                        // Entries that are not numbers are dropped, and a missing list becomes
                        // empty.
                        val sources = (reorg["sourceHiveNumbers"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
                        val targets = (reorg["targetHiveNumbers"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
                        // A missing survivor gives a null survivedQueenHiveId.
                        val survivorQueen = (reorg["survivedQueenHiveNumber"] as? Number)?.toInt()

                        // A single-source MERGE without distinct targets still waits for its pair.
                        val isPendingPair = type == "MERGE" && sources.size == 1 &&
                                (targets.isEmpty() || targets == sources)

                        // New operations start as DRAFT unless they still need a pair.
                        val operation = ReorgOperationEntity(
                            id = "reorg_$recordId",
                            apiaryId = getApiaryId(),
                            type = type,
                            sourceHiveIds = sources.map { it.toString() },
                            targetHiveIds = if (isPendingPair) emptyList() else targets.map { it.toString() },
                            survivedQueenHiveId = survivorQueen?.toString(),
                            status = if (isPendingPair) "PENDING_PAIR" else "DRAFT",
                            createdAt = Instant.now().toString()
                        )
                        
                        // The id "reorg_<recordId>" comes from the record, so one record always
                        // maps to the same operation id. Example: a MERGE with sources [4] and no
                        // targets is saved as PENDING_PAIR with no targets.
                        offlineRepository.saveReorgOperation(operation)
                        Log.i("REORG", "✓ Auto-created ${if (isPendingPair) "PENDING_PAIR" else "DRAFT"} reorg: $type, sources=$sources, targets=$targets")
                    }
                } catch (e: Exception) {
                    Log.e("REORG", "Failed to parse reorg intent", e)
                }
            }
        }
    }

    /**
     * A single sweep, not a loop: one status fetch for each local record still in PROCESSING.
     */
    fun syncProcessingRecordsStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("CHAT_DEBUG", "Checking for local records stuck in PROCESSING...")
                // Reads the current rows once instead of observing them.
                val stuckRecords = recordDao.getProcessingRecordsOnce()
                if (stuckRecords.isEmpty()) {
                    Log.d("CHAT_DEBUG", "No local records currently in PROCESSING state.")
                    return@launch
                }

                Log.d("CHAT_DEBUG", "Found ${stuckRecords.size} records in PROCESSING state. Fetching statuses...")
                for (record in stuckRecords) {
                    // Records that never got a serverRecordId are skipped with a warning.
                    if (!record.serverRecordId.isNullOrBlank()) {
                        Log.d("CHAT_DEBUG", "Syncing status for record ${record.id} (serverId: ${record.serverRecordId})")
                        offlineRepository.fetchRecordStatus(record.id)
                    } else {
                        Log.w("CHAT_DEBUG", "Record ${record.id} has no serverRecordId, skipping.")
                    }
                }
            } catch (e: Exception) {
                Log.e("CHAT_DEBUG", "Error syncing processing records status", e)
            }
        }
    }

    /**
     * Maps each record id to its job, so every active record has at most one job.
     */
    private val processingJobsByRecordId = mutableMapOf<String, Job>()
    /**
     * Each new PROCESSING record gets its own job. Jobs are cancelled when their record leaves the
     * active list.
     */
    private fun observeProcessingRecords() {
        viewModelScope.launch {
            // Each emission is the full current set of active records.
            recordDao.getActiveProcessingRecords().collect { activeRecords ->
                val activeIds = activeRecords.map { it.id }.toSet()

                activeRecords.forEach { record ->
                    if (!processingJobsByRecordId.containsKey(record.id)) {
                        /**
                         * Each job hands a one-item list to the collector. Because these jobs are
                         * children of the collecting coroutine, they end with it.
                         */
                        val job = launch {
                            ProcessingRecordsCollector(this@ApiaryViewModel).emit(listOf(record))
                        }
                        processingJobsByRecordId[record.id] = job
                        /**
                         * A job that finishes on its own removes its entry. If its record is still
                         * active, the next emission starts a new job for it.
                         */
                        job.invokeOnCompletion {
                            processingJobsByRecordId.remove(record.id)
                        }
                    }
                }

                // The keys are copied before removal so the map is not changed while it is being
                // iterated.
                processingJobsByRecordId.keys.toList()
                    .filterNot { it in activeIds }
                    .forEach { id ->
                        processingJobsByRecordId.remove(id)?.cancel()
                    }
            }
        }
    }

    /**
     * Builds a confirmation from a record's answer. The confirmation id is the record id, which
     * later confirm and dismiss calls use to update that record.
     */
    internal fun presentMasterConfirmation(record: RecordEntity) {
        // A record without an answer changes nothing.
        val answer = record.answer ?: return
        
        Log.d("ViewModel", "Presenting Master commands: ${answer.take(100)}...")
        
        try {
            // Формат ответа: { "advice": "...", "commands": [...] }
            val responseMap: Map<*, *> = Gson().fromJson(answer, Map::class.java)
            // An advice value that is not a string becomes null.
            val parsedAdvice = responseMap["advice"] as? String
            
            // Commands that are missing or not a list give an empty list, and the confirmation is
            // still shown.
            @Suppress("UNCHECKED_CAST")
            val parsedCommands: List<Map<String, Any?>> = 
                (responseMap["commands"] as? List<Map<String, Any?>>) ?: emptyList()
            
            // Replaces any confirmation that is still shown.
            val confirmation = MasterConfirmation(
                id = record.id,
                commands = parsedCommands,
                advice = parsedAdvice
            )
            
            _pendingConfirmation.value = confirmation
            
        } catch (e: Exception) {
            // A parse error clears the pending confirmation.
            Log.e("ViewModel", "Failed to parse master commands", e)
            _pendingConfirmation.value = null
        }
    }

    /**
     * The dialog is closed first, then every command is re-run with "force" set to true.
     */
    fun onConfirmConflict(conflict: MasterConflict) {
        viewModelScope.launch {
            _pendingConflict.value = null
            // Each command map is copied, so the commands held by the conflict stay unchanged.
            val forcedCommands = conflict.commands.map { cmd ->
                val m = cmd.toMutableMap(); m["force"] = true; m
            }
            // Uses the same repository call as onConfirmMasterCommands, with the forced commands
            // and the conflict's record id.
            val result = offlineRepository.executeMasterCommands(getApplication<Application>().applicationContext, getApiaryId(), forcedCommands, conflict.recordId)
            if (result is MasterExecutionResult.Success) {
                Log.i("ViewModel", "✓ Команды выполнены (force).")
                // On success the record becomes SYNCED with processing DONE.
                recordDao.getRecordByIdSync(conflict.recordId)?.let { rec ->
                    recordDao.update(rec.copy(syncStatus = SyncStatus.SYNCED, processingStatus = "DONE"))
                }
            } else {
                // Any other result, including another conflict, marks the record as ERROR.
                Log.e("ViewModel", "✗ Ошибка выполнения команд даже с force.")
                recordDao.getRecordByIdSync(conflict.recordId)?.let { rec ->
                    recordDao.update(rec.copy(processingStatus = "ERROR"))
                }
            }
        }
    }

    /**
     * Marks the conflicting record as CANCELLED. The dialog closes immediately, while the record
     * update runs later in its own coroutine.
     */
    fun onDismissConflict() {
        // The conflict is captured here before the flow is cleared below.
        _pendingConflict.value?.let { conflict ->
            viewModelScope.launch {
                recordDao.getRecordByIdSync(conflict.recordId)?.let { rec ->
                    recordDao.update(rec.copy(processingStatus = "CANCELLED"))
                }
            }
        }
        // Cleared even when no conflict was pending.
        _pendingConflict.value = null
    }

    /**
     * Closes the dialog, then runs the commands and handles the three possible results.
     */
    fun onConfirmMasterCommands(conf: MasterConfirmation) {
        viewModelScope.launch {
            // Cleared first, so a second tap finds no pending confirmation.
            _pendingConfirmation.value = null // Убираем диалог

            when (val result = offlineRepository.executeMasterCommands(
                context = getApplication<Application>().applicationContext,
                apiaryId = getApiaryId(),
                commands = conf.commands,
                recordId = conf.id
            )) {
                is MasterExecutionResult.Success -> {
                    Log.i("ViewModel", "✓ Команды выполнены.")

                    // Only the first DELETE_APIARY command is handled here.
                    val deleteCommand = conf.commands.firstOrNull { it["action"] as? String == "DELETE_APIARY" }
                    if (deleteCommand != null) {
                        val nameToDelete = deleteCommand["name"] as? String
                        // The apiary is found by name, ignoring case. A missing or unmatched name
                        // falls back to the current apiary.
                        val targetApiaryId = if (!nameToDelete.isNullOrEmpty()) {
                            val apiaries = allApiaries.value
                            apiaries.find { it.name.equals(nameToDelete, ignoreCase = true) }?.id
                                ?: getApiaryId()
                        } else {
                            getApiaryId()
                        }
                        // deleteApiary runs in its own coroutine and still refuses to delete the
                        // last apiary.
                        deleteApiary(targetApiaryId)
                    }

                    // The confirmation step is done on IO after the commands succeeded.
                    withContext(Dispatchers.IO) {
                        confirmMasterCommand(this@ApiaryViewModel, conf)
                    }
                }
                is MasterExecutionResult.Conflict -> {
                    Log.w("ViewModel", "⚠ Обнаружен конфликт: ${result.message}")
                    // The commands and record id are kept so that onConfirmConflict can force
                    // them.
                    _pendingConflict.value = MasterConflict(conf.id, conf.commands, result.message)
                }
                is MasterExecutionResult.Error -> {
                    Log.e("ViewModel", "✗ Ошибка выполнения команд: ${result.message}")
                    // The error step runs on IO, before the toast is shown.
                    withContext(Dispatchers.IO) {
                        MasterConfirmErrorAction(this@ApiaryViewModel, conf)()
                    }
                    // A null message falls back to "Ошибка выполнения команд" (command execution
                    // failed).
                    _toastMessage.emit(result.message ?: "Ошибка выполнения команд")
                }
            }
        }
    }

    /**
     * Marks the dismissed record as CANCELLED.
     */
    fun onDismissMasterConfirmation() {
        // The id must be read before the flow is cleared on the next line.
        val id = _pendingConfirmation.value?.id
        _pendingConfirmation.value = null
        if (id != null) {
            viewModelScope.launch(Dispatchers.IO) {
                recordDao.getRecordByIdSync(id)?.let { rec ->
                    recordDao.update(rec.copy(processingStatus = "CANCELLED"))
                }
            }
        }
    }

    /**
     * Stores the tutorial type; UI code reads it from activeTutorial.
     */
    fun startTutorial(type: String) {
        _activeTutorial.value = type
    }

    /**
     * A null value means no tutorial is running.
     */
    fun dismissTutorial() {
        _activeTutorial.value = null
    }

    // ACTIONS
    fun startPolling() {
        // The id is read from sessionManager, not from _apiaryId, so selectApiary must save it
        // before calling here.
        val apiaryId = sessionManager.getApiaryId() ?: ""
        android.util.Log.d("Polling", "Starting polling for apiary: $apiaryId")
        // With no stored id the flow falls back to "default" and only that apiary row is ensured.
        // No data polling starts and nothing is saved to the session.
        if (apiaryId.isBlank()) {
            _apiaryId.value = "default"
            pollingJob?.cancel()
            pollingJob = viewModelScope.launch(Dispatchers.IO) {
                offlineRepository.ensureApiaryExists("default")
            }
            return
        }
        // Lines the flow up with the session. selectApiary has already set the same value, so no
        // second emission follows.
        _apiaryId.value = apiaryId

        // Cancelling the old job stops the previous apiary's polling before the new one starts.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch(Dispatchers.IO) {
            // Ensure the apiary row exists before polling
            offlineRepository.ensureApiaryExists(apiaryId)
            // The sweep launches its own coroutine, so it runs alongside startPollingData and is
            // not cancelled with pollingJob.
            syncProcessingRecordsStatus()
            offlineRepository.startPollingData(getApplication<Application>().applicationContext, apiaryId)
        }
    }

    fun refreshData() {
        // A refresh that is still running makes further calls no-ops.
        if (_isRefreshing.value) return
        // The steps run in order inside one coroutine.
        viewModelScope.launch {
            _isRefreshing.value = true
            Log.i("ViewModel", "Manual refresh started")

            // 1. Clear session
            clearSession(_currentMode.value)

            // 2. Refresh data
            offlineRepository.syncTasks(getApiaryId())
            // The same unique name and REPLACE policy as saveRecordToDb, so any pending sync
            // request is swapped for a new one.
            WorkManager.getInstance(getApplication())
                .enqueueUniqueWork(
                    "audio_sync_work",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
                )

            // 3. Restart polling
            startPolling()

            // The planner draft is fetched again as part of the refresh.
            fetchPlannerDraft()

            // The 1.5 s delay keeps the refresh indicator visible even when the work returns at
            // once.
            delay(1500)
            _isRefreshing.value = false
        }
    }

    /**
     * Moves the chosen mode's session start to now, both in memory and in prefs. This changes the
     * chatHistory key and so re-queries the history.
     */
    fun clearSession(mode: RecordMode) {
        val now = Instant.now()
        val nowMs = now.toEpochMilli()
        // Other modes have no session start and are ignored.
        when (mode) {
            RecordMode.MASTER -> {
                _masterSessionStart.value = now
                prefs.edit().putLong("master_session_start", nowMs).apply()
                Log.d("ViewModel", "MASTER session cleared at $now")
            }
            RecordMode.QUESTION -> {
                _questionSessionStart.value = now
                prefs.edit().putLong("question_session_start", nowMs).apply()
                Log.d("ViewModel", "QUESTION session cleared at $now")
            }
            else -> {}
        }
    }

    /**
     * Playing the path that is already playing stops it instead.
     */
    fun playLocalAudio(path: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // Same path: the call works as a toggle.
                if (_currentPlayingPath.value == path) {
                    stopLocalAudio()
                    return@launch
                }

                // Any other player is released before a new one is made.
                stopLocalAudio()

                // prepare() is synchronous and runs on Main. If any step throws, nothing is
                // assigned and the playing path stays null.
                mediaPlayer = android.media.MediaPlayer().apply {
                    setDataSource(path)
                    prepare()
                    start()
                    // Once the file finishes, the player is released and the playing path is
                    // cleared.
                    setOnCompletionListener {
                        stopLocalAudio()
                    }
                }
                _currentPlayingPath.value = path
            } catch (e: Exception) {
                Log.e("ViewModel", "Failed to play audio: $path", e)
            }
        }
    }

    /**
     * Releases the player without calling stop first, and clears the playing path even when no
     * player exists.
     */
    fun stopLocalAudio() {
        mediaPlayer?.apply {
            release()
        }
        mediaPlayer = null
        _currentPlayingPath.value = null
    }

    /**
     * Retries a record in one of two ways, depending on whether it ever reached the server.
     */
    fun retrySync(recordId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val record = recordDao.getRecordByIdSync(recordId) ?: return@launch
            // Never uploaded: the record is reset to SYNCING and PROCESSING, the upload is queued
            // again and polling starts.
            if (record.serverRecordId == null) {
                recordDao.update(record.copy(syncStatus = SyncStatus.SYNCING, processingStatus = "PROCESSING"))
                val syncRequest = OneTimeWorkRequestBuilder<SyncWorker>().build()
                WorkManager.getInstance(getApplication()).enqueueUniqueWork(
                    "audio_sync_work",
                    ExistingWorkPolicy.REPLACE,
                    syncRequest
                )
                pollRecordStatus(recordId)
            } else {
                // Already uploaded: the server is asked to process it again, and the record is
                // marked PROCESSING meanwhile.
                recordDao.update(record.copy(syncStatus = SyncStatus.SYNCED, processingStatus = "PROCESSING"))
                val success = offlineRepository.retryRecordProcessing(record.serverRecordId)
                if (success) {
                    pollRecordStatus(recordId)
                } else {
                    // The server refused the retry, so the record is marked ERROR.
                    recordDao.update(record.copy(syncStatus = SyncStatus.SYNCED, processingStatus = "ERROR"))
                }
            }
        }
    }

    /**
     * Frees the player, the timer, the feedback helper and the recognizer. viewModelScope itself
     * is cancelled by the framework.
     */
    override fun onCleared() {
        super.onCleared()
        stopLocalAudio()
        handsFreeTimerJob?.cancel()
        try {
            feedbackHelper.release()
        } catch (e: Exception) {
        }
        sttHelper?.stop()
    }
    
    /**
     * Saves the coordinates locally first, then refreshes the weather and finally syncs them to
     * the server.
     */
    fun saveApiaryLocation(lat: Double, lon: Double) {
        viewModelScope.launch {
            // 1. Сохраняем локально
            apiaryDao.updateCoordinates(getApiaryId(), lat, lon)
            
            // 2. Обновляем погоду
            fetchWeather(lat, lon)
            
            // 3. Отправляем на сервер
            try {
                // The placeholder "default" apiary and an empty id are never sent to the server.
                val apiaryId = getApiaryId()
                // Errors while sending only log the error body or message.
                if (apiaryId != "default" && apiaryId.isNotEmpty()) {
                    val response = api.updateApiary(
                        apiaryId = apiaryId,
                        request = com.norsavia.network.ApiaryPatchRequest(
                            latitude = lat,
                            longitude = lon
                        )
                    )
                    if (response.isSuccessful) {
                        Log.d("ApiaryViewModel", "✓ Coordinates synced to server for $apiaryId")
                    } else {
                        Log.e("ApiaryViewModel", "✗ Failed to sync coordinates: ${response.errorBody()?.string()}")
                    }
                }
            } catch (e: Exception) {
                Log.e("ApiaryViewModel", "✗ Error syncing coordinates: ${e.message}")
            }
        }
    }

    /**
     * Resets the weather to null.
     */
    internal fun clearWeather() { _currentWeather.value = null }

    /**
     * fetchWeather starts its own IO job, so saveApiaryLocation does not wait for the forecast.
     */
    internal fun fetchWeather(lat: Double, lng: Double) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resp = meteoApi.getForecast(lat, lng)
                if (resp.isSuccessful) {
                    // A failed response leaves the previous weather in place.
                    _currentWeather.value = resp.body()
                    val weather = resp.body()
                    val temp = weather?.currentWeather?.temperature
                    android.util.Log.d("Weather", "✓ Weather updated for $lat, $lng: ${temp}°C")
                }
            } catch (e: Exception) {
                android.util.Log.e("Weather", "Failed to fetch weather", e)
            }
        }
    }

    /**
     * Loads the apiary's planner draft as text.
     */
    fun fetchPlannerDraft() {
        viewModelScope.launch {
            try {
                val response = api.getPlanner(getApiaryId())
                // The draft is the apiary's own; when the body reports no success, there is none.
                if (response.isSuccessful && response.body()?.success == true) {
                     // data is turned into text with toString.
                     val draftText = response.body()?.data?.toString()
                     _plannerDraft.value = draftText
                } else _plannerDraft.value = null
            } catch (e: Exception) {
                // An exception keeps the previous draft, unlike an unsuccessful response, which
                // clears it.
                android.util.Log.e("ApiaryViewModel", "Error fetching planner: ${e.message}")
            }
        }
    }

    /**
     * Runs after every property initializer above, because it is the last item in the class.
     */
    init {
        AppColors.setBreederMode(prefs.getBoolean("is_breeder_mode", true))
        // Both session starts move to now, so history from an earlier run is hidden until the
        // watcher below sets them again.
        clearSession(RecordMode.MASTER)
        clearSession(RecordMode.QUESTION)
        
        // startPolling below makes sure an apiary row exists. The first apiary is selected when
        // the session holds no id, "default", or an id missing from the list.
        viewModelScope.launch {
            // Keeps allApiaries collected for the ViewModel's lifetime, which also keeps its
            // WhileSubscribed upstream active.
            allApiaries.collect(ApiaryListCollector(this@ApiaryViewModel))
        }
        // The weather follows the current apiary's coordinates.
        viewModelScope.launch {
            // A new apiary id cancels the lookup for the previous one before the weather collector
            // sees it.
            _apiaryId.transformLatest { id -> emitApiaryById(this@ApiaryViewModel, id) }
                .collect(ApiaryWeatherCollector(this@ApiaryViewModel))
        }
        // startPolling runs after both collectors have been launched.
        startPolling()
        // Jobs for records already in PROCESSING start with the first emission.
        observeProcessingRecords()
        SyncManager.startPeriodicSync(application)
        
        // The initial draft is loaded alongside the other startup work.
        fetchPlannerDraft()
        
        // Watch for ApiaryId changes to reset session timers and force fresh records
        viewModelScope.launch {
            // Each switch of apiary moves both session starts to the newest record's
            // localTimestamp at that moment. For example, records at 1000 and 2500 ms give 2500.
            // With no records it falls back to now. An empty id also maps to now.
            apiaryIdFlow.flatMapLatest { id ->
                if (id.isEmpty()) flowOf(Instant.now())
                else db.recordDao().getRecordsByApiary(id).map { records ->
                    records.maxOfOrNull { Instant.parse(it.localTimestamp).toEpochMilli() } ?: 0L
                }.take(1).map { maxTime ->
                    // If maxTime is 0 (empty), default to NOW so initial records aren't shown
                    // If maxTime is > 0, we use it to ensure we don't drop records precisely at boundary
                    // This ensures any queries by this timestamp (GE) pick up fresh logs only
                    if (maxTime > 0) Instant.ofEpochMilli(maxTime) else Instant.now()
                }
            }.collect { safeTime ->
                // Update session start for both modes when we switch to a new apiary
                // This effectively clears the chat for the previous apiary's context view
                val key = "master_session_start"
                // Writing prefs as well as the flow keeps the value across restarts. This
                // collector's first value overwrites the now set by clearSession earlier in init.
                prefs.edit().putLong(key, safeTime.toEpochMilli()).apply()
                _masterSessionStart.value = safeTime
                
                val qKey = "question_session_start"
                // The question session gets the same instant, so both modes start from the same
                // point after a switch.
                prefs.edit().putLong(qKey, safeTime.toEpochMilli()).apply()
                _questionSessionStart.value = safeTime
            }
        }
    }
}

/** The helper classes hand values on through an untyped collector. */
@Suppress("UNCHECKED_CAST")
private fun <T> FlowCollector<T>.anyValues(): FlowCollector<Any?> = this as FlowCollector<Any?>
