package com.norsavia.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.ApiaryEntity
import com.norsavia.data.AppDatabase
import com.norsavia.data.HiveEntity
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.TaskEntity
import com.norsavia.network.MeteoApiService
import com.norsavia.network.MeteoResponse
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.repository.MasterConfirmation
import com.norsavia.repository.OfflineRepository
import com.norsavia.repository.Question
import com.norsavia.sync.SyncManager
import com.norsavia.ui.AppColors
import com.norsavia.ui.AudioRecorder
import com.norsavia.ui.InspectionUiModel
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiaryViewModel(application: Application) : AndroidViewModel(application) {
    
    // ── DI / Repositories ──────────────────────────────────────────────
    private val db         = AppDatabase.getInstance(application)
    private val api        = NetworkClient.api
    val offlineRepository  = OfflineRepository(
        db.apiaryDao(), db.hiveDao(), db.recordDao(),
        db.inspectionDao(), db.queenDao(), db.taskDao(), db.reorgDao(),
        db.queenBatchDao(), api
    )
    
    private val inspectionDao         = db.inspectionDao()
    private val recordDao             = db.recordDao()
    private val taskDao               = db.taskDao()
    private val apiaryDao             = db.apiaryDao()

    private val audioRecorder = AudioRecorder(application)

    /**
     * Weather uses its own Retrofit instance because it talks to a different base URL than
     * NetworkClient.
     */
    private val meteoApi = Retrofit.Builder()
        .baseUrl(System.getProperty("norsavia.weather.url", "https://api.open-meteo.com/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MeteoApiService::class.java)

    // ── UI States ──────────────────────────────────────────────────────
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _currentMode = MutableStateFlow(RecordMode.INSPECTION)
    val currentMode: StateFlow<RecordMode> = _currentMode.asStateFlow()

    private val _pendingConfirmation = MutableStateFlow<MasterConfirmation?>(null)
    val pendingConfirmation: StateFlow<MasterConfirmation?> = _pendingConfirmation.asStateFlow()

    /**
     * With no replay or buffer, a message emitted while nothing is collecting is dropped.
     */
    private val _toastMessage = MutableSharedFlow<String>()
    val toastMessage: SharedFlow<String> = _toastMessage.asSharedFlow()

    private val _latestAssistantQuestion = MutableStateFlow<Question?>(null)
    val latestAssistantQuestion: StateFlow<Question?> = _latestAssistantQuestion.asStateFlow()

    private val _isWaitingForAnswer = MutableStateFlow(false)
    val isWaitingForAnswer: StateFlow<Boolean> = _isWaitingForAnswer.asStateFlow()

   
    private val _pendingConflict = MutableStateFlow<MasterConflict?>(null)
    val pendingConflict: StateFlow<MasterConflict?> = _pendingConflict.asStateFlow()

    private val _currentWeather = MutableStateFlow<MeteoResponse?>(null)
    val currentWeather: StateFlow<MeteoResponse?> = _currentWeather.asStateFlow()

    // ── Learning / Tutorial state ────────────────────────────────────────
    private val _activeTutorial = MutableStateFlow<String?>(null)
    val activeTutorial: StateFlow<String?> = _activeTutorial.asStateFlow()
    
    // ── Planner state ────────────────────────────────────────────────────
    private val _plannerDraft = MutableStateFlow<String?>(null)
    val plannerDraft: StateFlow<String?> = _plannerDraft.asStateFlow()

    // Shared Preferences ───────────────────────────────────────────────
    private val prefs = getApplication<Application>().getSharedPreferences("apiary_prefs", Context.MODE_PRIVATE)

    // Breeder Mode State
    private val _isBreederMode = MutableStateFlow(prefs.getBoolean("is_breeder_mode", false))
    val isBreederMode: StateFlow<Boolean> = _isBreederMode.asStateFlow()

    // Session State Storage (Timestamps)
    private val _masterSessionStart = MutableStateFlow(
        Instant.ofEpochMilli(prefs.getLong("master_session_start", Instant.now().toEpochMilli()))
    )
    private val _questionSessionStart = MutableStateFlow(
        Instant.ofEpochMilli(prefs.getLong("question_session_start", Instant.now().toEpochMilli()))
    )

    // ── Multi-Tenancy Session ────────────────────────────────────────────
    private val sessionManager = SessionManager.getInstance(application)
    
    // Core Data Flows
    private val _apiaryId = MutableStateFlow(sessionManager.getApiaryId() ?: "")
    /**
     * An empty string means no apiary is selected. Every per-apiary flow below then emits an empty
     * list.
     */
    val apiaryIdFlow: StateFlow<String> = _apiaryId.asStateFlow()

    val allApiaries: StateFlow<List<ApiaryEntity>> = db.apiaryDao().getAllApiaries()
        .onEach { list ->
            // Migration logic for default apiary
            if (list.size > 1 && list.any { it.id == "default" }) {
                // This runs once for every emission in which "default" coexists with another
                // apiary. Hive numbers are recovered from each apiary's currentContext before
                // "default" is removed. Both steps sit in the same coroutine, so the delete always
                // follows the hive inserts.
                viewModelScope.launch(Dispatchers.IO) {
                    list.forEach { apiary ->
                        val unitRegex = "#(?:ул\\.?|№|улей|улья+)?\\s*(\\d{1,3})\\b".toRegex(RegexOption.IGNORE_CASE)
                        // The pattern takes "#", an optional hive prefix, then 1 to 3 digits
                        // ending at a word boundary. "#ул. 12" yields "12", while "#1234" yields
                        // nothing because no boundary follows three digits.
                        unitRegex.findAll(apiary.currentContext).forEach { match ->
                             val cleanNum = match.groupValues[1]
                             offlineRepository.addHiveIfNotExists(cleanNum, apiary.id)
                        }
                    }
                    offlineRepository.deleteApiaryByIdEverywhere("default")
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Records already marked SUCCESS or SENDING are left out, so only records still to be
     * processed remain.
     */
    private val activeRecordsQueue: StateFlow<List<RecordEntity>> = _apiaryId.flatMapLatest { id: String ->
        if (id.isEmpty()) flowOf(emptyList<RecordEntity>())
        else recordDao.getAllRecords(id).map { list: List<RecordEntity> -> 
            list.filter { it.status != ProcessingRecordStatus.SUCCESS.name && it.status != ProcessingRecordStatus.SENDING.name } 
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<RecordEntity>())

    /**
     * The tuple lets all four inputs restart the DAO query together through flatMapLatest.
     */
    val chatHistory: StateFlow<List<ChatEntry>> = combine(
        _apiaryId, _currentMode, _masterSessionStart, _questionSessionStart
    ) { id: String, mode: RecordMode, masterStart: Instant, questionStart: Instant ->
        Tuple4(id, mode, masterStart, questionStart)
    }.flatMapLatest { (id: String, mode: RecordMode, masterStart: Instant, questionStart: Instant) ->
        if (id.isEmpty()) flowOf(emptyList<ChatEntry>())
        else if (mode == RecordMode.MASTER) {
            // Only records at or after the master session start are shown, so moving the start
            // clears the visible chat.
            recordDao.getMasterChatHistory(id, masterStart.toEpochMilli()).map { records ->
                records.toChatEntries()
            }
        } else if (mode == RecordMode.QUESTION) {
            // Filter by RecordMode.QUESTION only — keeps Master recording messages completely out of Q&A history
            recordDao.getModeChatHistory(id, RecordMode.QUESTION, questionStart.toEpochMilli()).map { records: List<RecordEntity> ->
                records.toChatEntries()
            }
        } else flowOf(emptyList<ChatEntry>())
    }.onEach { entries ->
        Log.d("ApiaryViewModel", "chatHistory: ${entries.size} entries")
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList<ChatEntry>())

    val upcomingTasks: StateFlow<List<TaskEntity>> = taskDao.getAllTasks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Falls back to the default name while no apiary is selected or the row is missing.
     */
    val currentApiaryName: StateFlow<String> = _apiaryId.flatMapLatest { id: String ->
        if (id.isEmpty()) flowOf(null)
        else apiaryDao.getApiaryById(id)
    }.map { it?.name ?: "Моя пасека" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Моя пасека")

    /**
     * Limited to the 5 most recent inspections.
     */
    val recentInspections: StateFlow<List<InspectionUiModel>> = inspectionDao.getRecentInspections(5)
        .map { it.toUiModels(db.hiveDao(), db.queenDao(), db.queenBatchDao(), offlineRepository) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    val allInspections: StateFlow<List<InspectionUiModel>> = inspectionDao.getAllInspections()
        .map { it.toUiModels(db.hiveDao(), db.queenDao(), db.queenBatchDao(), offlineRepository) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allQueenBatches: StateFlow<List<QueenBatchEntity>> = _apiaryId.flatMapLatest { id ->
        if (id.isEmpty()) flowOf(emptyList())
        else db.queenBatchDao().getAllByApiaryId(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Work Tab/Mode State ──────────────────────────────────────────────
    
    enum class WorkTab { WORKS, MATERIALS, REORG }
    enum class WorkGrouping { BY_HIVE, BY_TASK }
    
    private val _selectedWorkTab = MutableStateFlow(WorkTab.WORKS)
    val selectedWorkTab: StateFlow<WorkTab> = _selectedWorkTab.asStateFlow()

    private val _selectedGrouping = MutableStateFlow(WorkGrouping.BY_HIVE)
    val selectedGrouping: StateFlow<WorkGrouping> = _selectedGrouping.asStateFlow()

    /**
     * Defaults to today in the device time zone.
     */
    private val _selectedWorkDate = MutableStateFlow(ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
    val selectedWorkDate: StateFlow<String> = _selectedWorkDate.asStateFlow()

    /**
     * Inspections match only when timeAgo equals the selected date string exactly, so both must
     * use the dd.MM.yyyy form.
     */
    val worksState: StateFlow<List<InspectionUiModel>> =
        combine(allInspections, selectedWorkDate) { inspections, date -> 
            inspections.filter { it.timeAgo == date } 
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Groups planned materials by hive number. The map keeps first-seen insertion order.
     */
    val materialsByHiveForDate: StateFlow<Map<String, List<PlannedMaterialUiModel>>> =
        combine(allInspections, selectedWorkDate) { inspections, date ->
            val result = mutableMapOf<String, MutableList<PlannedMaterialUiModel>>()
            inspections.filter { it.timeAgo == date }.forEach { inspection ->
                inspection.plannedMaterials.forEach { task ->
                    result.getOrPut(task.hiveNumber) { mutableListOf() }.add(task)
                }
            }
            result
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Maps each task name to the uiKeys of inspections on the selected date. One uiKey repeats if
     * several hive cards in it share that task.
     */
    val tasksGroupedState: StateFlow<Map<String, List<Int>>> =
        combine(allInspections, selectedWorkDate) { inspections, date ->
            val result = mutableMapOf<String, MutableList<Int>>()
            inspections.filter { it.timeAgo == date }.forEach { inspection ->
                inspection.hives.forEach { card: HiveCardUiModel ->
                    if (card.task != null) {
                        result.getOrPut(card.task) { mutableListOf() }.add(inspection.uiKey)
                    }
                }
            }
            result
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // ── Hive List Filtering State ────────────────────────────────────────
    val searchQuery = MutableStateFlow("")
    val selectedFilter = MutableStateFlow<String?>(null)
    
    /**
     * Numeric hive numbers sort ascending, and non-numeric ones go last in their DAO order. For
     * example, "10", "A", "2" become "2", "10", "A". An empty query keeps every hive, because
     * contains("") is true.
     */
    val hives: StateFlow<List<HiveEntity>> = _apiaryId.flatMapLatest { id ->
        if (id.isEmpty()) flowOf(emptyList())
        else db.hiveDao().getHivesByApiary(id)
    }.map { list ->
        list.sortedBy { it.hiveNumber.toIntOrNull() ?: Int.MAX_VALUE }
    }.combine(searchQuery) { list, query ->
        list.filter { it.hiveNumber.contains(query, ignoreCase = true) || it.queenMarking?.contains(query, ignoreCase = true) == true }
    }.combine(selectedFilter) { list, filter ->
        when (filter) {
            "REQUIRES_ATTENTION" -> list.filter { it.needsAttentionReasonRaw != null }
            "SQUARE" -> list.filter { it.frameStructureRaw == "SQUARE_NEST" }
            "HAS_QUEEN" -> list.filter { !it.queenMarking.isNullOrEmpty() || it.hasQueenBool == true }
            "REQUIRES_REQUEEN" -> list.filter { (it.switchToBabaBool == true) || (it.queenAgeYearsNum == 3) }
            else -> list
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // ── Reorg State ─────────────────────────────────────────────────────
    val reorgOperations: StateFlow<List<ReorgOperationEntity>> = _apiaryId.flatMapLatest { id ->
        if (id.isEmpty()) flowOf(emptyList())
        else db.reorgDao().getPlannedOperationsForApiary(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Banked queens are queens in hives that have UUID IDs (temporary)
    val bankedQueens: StateFlow<List<QueenEntity>> = db.queenDao().getAllQueens()
        .map { queens -> queens.filter { it.hiveId.length > 5 } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Recording State ──────────────────────────────────────────────────
    private val _sttTranscript = MutableStateFlow("")
    val sttTranscript: StateFlow<String> = _sttTranscript.asStateFlow()

    private val _isChunkRecording = MutableStateFlow(false)
    val isChunkRecording: StateFlow<Boolean> = _isChunkRecording.asStateFlow()

    /**
     * This is created on first use, after _apiaryId and offlineRepository are initialised.
     */
    private val feedbackHelper by lazy { FeedbackHelper(getApplication<Application>(), _apiaryId, offlineRepository) }

    private val START_KEYWORDS = listOf("начало", "старт", "запись", "улей", "номер")
    private val STOP_KEYWORDS  = listOf("конец", "стоп", "закончили")

    private val activePolls = mutableSetOf<String>()

    private val _currentPlayingPath = MutableStateFlow<String?>(null)
    val currentPlayingPath: StateFlow<String?> = _currentPlayingPath.asStateFlow()


    init {
        AppColors.setBreederMode(prefs.getBoolean("is_breeder_mode", false))
        // Both sessions are cleared before the apiary-change watcher below sets fresh start times.
        clearSession(RecordMode.MASTER)
        clearSession(RecordMode.QUESTION)
        
        // An empty apiary table triggers creation of a default apiary. Otherwise the first apiary
        // is selected, but only when no id was restored from the session.
        viewModelScope.launch {
            allApiaries.collect { apiaries ->
                if (apiaries.isEmpty()) {
                    offlineRepository.ensureDefaultApiaryExists()
                } else if (_apiaryId.value.isEmpty()) {
                    _apiaryId.value = apiaries.first().id
                }
            }
        }
        startPolling()
        observeProcessingRecords()
        SyncManager.startPeriodicSync(application)
        
        fetchPlannerDraft()
        
        // Watch for ApiaryId changes to reset session timers and force fresh records
        viewModelScope.launch {
            // Every change to this apiary's records moves both session starts to the newest
            // record's createdAt. For example, records at 1000 and 2500 ms give 2500. With no
            // records it falls back to now. An empty id also maps to now.
            apiaryIdFlow.flatMapLatest { id ->
                if (id.isEmpty()) flowOf(Instant.now())
                else db.recordDao().getAllRecords(id).map { records ->
                    records.maxOfOrNull { it.createdAt.toEpochMilli() } ?: 0L
                }.map { maxTime ->
                    // If maxTime is 0 (empty), default to NOW so initial records aren't shown
                    // If maxTime is > 0, we use it to ensure we don't drop records precisely at boundary
                    // This ensures any queries by this timestamp (GE) pick up fresh logs only
                    if (maxTime > 0) Instant.ofEpochMilli(maxTime) else Instant.now()
                }
            }.collect { safeTime ->
                // Update session start for both modes when we switch to a new apiary
                // This effectively clears the chat for the previous apiary's context view
                val key = "master_session_start"
                // apply() writes in the background, so the in-memory flow below is what chat
                // queries see first.
                prefs.edit().putLong(key, safeTime.toEpochMilli()).apply()
                _masterSessionStart.value = safeTime
                
                val qKey = "question_session_start"
                prefs.edit().putLong(qKey, safeTime.toEpochMilli()).apply()
                _questionSessionStart.value = safeTime
            }
        }
    }

}
