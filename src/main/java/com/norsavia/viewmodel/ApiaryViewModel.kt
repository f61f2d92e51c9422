package com.norsavia.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.audio.FeedbackHelper
import com.norsavia.audio.SpeechRecognizerHelper
import com.norsavia.data.ApiaryDao
import com.norsavia.data.ApiaryEntity
import com.norsavia.data.AppDatabase
import com.norsavia.data.HiveEntity
import com.norsavia.data.InspectionDao
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.TaskDao
import com.norsavia.data.TaskEntity
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.MeteoApiService
import com.norsavia.network.MeteoResponse
import com.norsavia.network.SessionManager
import com.norsavia.repository.MasterConfirmation
import com.norsavia.repository.OfflineRepository
import com.norsavia.repository.Question
import com.norsavia.ui.AudioRecorder
import com.norsavia.ui.InspectionUiModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ApiaryViewModel @Inject constructor(
    application: Application,
    private val db: AppDatabase,
    private val api: ApiaryApiService,
    private val offlineRepository: OfflineRepository,
    private val inspectionDao: InspectionDao,
    private val recordDao: RecordDao,
    private val taskDao: TaskDao,
    private val apiaryDao: ApiaryDao,
    private val audioRecorder: AudioRecorder,
    private val meteoApi: MeteoApiService
) : AndroidViewModel(application) {

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _currentMode = MutableStateFlow(RecordMode.MASTER)
    val currentMode = _currentMode.asStateFlow()

    private val _pendingConfirmation = MutableStateFlow<MasterConfirmation?>(null)
    val pendingConfirmation = _pendingConfirmation.asStateFlow()

    /**
     * Without replay or buffer, a message emitted while nothing collects is dropped rather than
     * queued.
     */
    private val _toastMessage = MutableSharedFlow<String>()
    val toastMessage = _toastMessage.asSharedFlow()

    private val _latestAssistantQuestion = MutableStateFlow<Question?>(null)
    val latestAssistantQuestion = _latestAssistantQuestion.asStateFlow()

    private val _isWaitingForAnswer = MutableStateFlow(false)
    val isWaitingForAnswer = _isWaitingForAnswer.asStateFlow()
    private val _pendingConflict = MutableStateFlow<MasterConflict?>(null)
    val pendingConflict = _pendingConflict.asStateFlow()

    private val _currentWeather = MutableStateFlow<MeteoResponse?>(null)
    val currentWeather = _currentWeather.asStateFlow()

    // Hands-free tutorial: which tutorial is currently running (null = no active tutorial).
    private val _activeTutorial = MutableStateFlow<String?>(null)
    val activeTutorial: StateFlow<String?> = _activeTutorial.asStateFlow()

    // Planner draft text awaiting confirmation (null = none).
    private val _plannerDraft = MutableStateFlow<String?>(null)
    val plannerDraft = _plannerDraft.asStateFlow()

    /**
     * MODE_PRIVATE restricts the preferences file to this app.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("NorsaViaPrefs", android.content.Context.MODE_PRIVATE)

    /**
     * When the preference has never been written, breeder mode defaults to on.
     */
    private val _isBreederMode = MutableStateFlow(prefs.getBoolean("is_breeder_mode", true))
    val isBreederMode = _isBreederMode.asStateFlow()

    private val _masterSessionStart = MutableStateFlow<Instant?>(null)

    private val _questionSessionStart = MutableStateFlow<Instant?>(null)

    private val sessionManager = SessionManager(application)

    /**
     * Every per-apiary flow first queries "apiary_main" until another id is set.
     */
    private val _apiaryId = MutableStateFlow("apiary_main")
    val apiaryIdFlow = _apiaryId.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for 5 s after the last collector
     * leaves, so a quick resubscription, such as a screen rotation, reuses it instead of
     * restarting it.
     */
    val allApiaries: StateFlow<List<ApiaryEntity>> = apiaryDao.getAllApiaries()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * flatMapLatest cancels the query for the previous apiary when the id changes, so rows from
     * the old apiary never arrive after a switch. Every other per-apiary flow below works the same
     * way.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeRecordsQueue: StateFlow<List<RecordEntity>> = _apiaryId.flatMapLatest { id ->
        offlineRepository.getActiveRecordsQueue(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val chatHistory: StateFlow<List<ChatEntry>> = _apiaryId.flatMapLatest { id ->
        offlineRepository.getChatHistory(id!!)
    }.map { list ->
        list.map { ChatEntry(it.role, it.text) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val upcomingTasks: StateFlow<List<TaskEntity>> = _apiaryId.flatMapLatest { id ->
        taskDao.getUpcomingTasksFlow(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    /**
     * "Loading..." shows until the first DAO emission. A null name afterwards shows as "Select
     * Apiary".
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val currentApiaryName: StateFlow<String> = _apiaryId.flatMapLatest { id ->
        recordDao.getApiaryName(id!!)
    }.map { it ?: "Select Apiary" }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Loading...")

    /**
     * Each inspection triggers a separate details lookup by record id, so one list emission of n
     * rows performs n further queries.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val recentInspections: StateFlow<List<InspectionUiModel>> = _apiaryId.flatMapLatest { id ->
        inspectionDao.getInspectionsWithRecords(id!!)
    }.map { list -> list.map { inspectionDao.getInspectionDetailsWithListsForRecord(it.record.id).toUiModel() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val allInspections: StateFlow<List<InspectionUiModel>> = _apiaryId.flatMapLatest { id ->
        inspectionDao.getInspectionsWithRecords(id!!)
    }.map { list -> list.map { inspectionDao.getInspectionDetailsWithListsForRecord(it.record.id).toUiModel() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val allQueenBatches: StateFlow<List<QueenBatchEntity>> = _apiaryId.flatMapLatest { id ->
        inspectionDao.getQueenBatches(id!!)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Works screen — grouping mode (by hive vs by task)
    enum class WorkGrouping { BY_HIVE, BY_TASK }
    enum class WorkTab { WORKS, MATERIALS, REORG }

    private val _selectedWorkTab = MutableStateFlow(WorkTab.WORKS)
    val selectedWorkTab = _selectedWorkTab.asStateFlow()

    private val _selectedGrouping = MutableStateFlow(WorkGrouping.BY_HIVE)
    val selectedGrouping = _selectedGrouping.asStateFlow()

    // Selected calendar day for the materials planner. Defaults to today.
    private val _selectedWorkDate = MutableStateFlow(
        java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
    )
    val selectedWorkDate = _selectedWorkDate.asStateFlow()

    // Inspections for WorksScreen.
    //   BY_HIVE → only the latest inspection per hive (current state)
    //   BY_TASK → all inspections up to the start of tomorrow
    @OptIn(ExperimentalCoroutinesApi::class)
    val worksState: StateFlow<List<InspectionUiModel>> = _apiaryId.flatMapLatest { id ->
        val zone = java.time.ZoneId.systemDefault()
        // The midnight boundary is computed only when the apiary id emits. It stays fixed while
        // the same apiary remains selected.
        val tomorrowStart = java.time.LocalDate.now(zone).plusDays(1)
            .atStartOfDay(zone).toInstant().toEpochMilli()
        // combine emits nothing until both DAO flows have emitted at least once. After that, a
        // change in either flow re-runs the detail lookup for both lists.
        combine(
            inspectionDao.getLatestInspectionsWithRecords(id!!),
            inspectionDao.getAllInspectionsTodayAndTomorrow(id, tomorrowStart)
        ) { latestList, todayList ->
            latestList to todayList
        }
    }.map { (latestList, todayList) ->
        latestList.map { inspectionDao.getInspectionDetailsWithListsForRecord(it.record.id).toUiModel() } to
        todayList.map { inspectionDao.getInspectionDetailsWithListsForRecord(it.record.id).toUiModel() }
    }.combine(_selectedGrouping) { (latest, todayAll), grouping ->
        if (grouping == WorkGrouping.BY_HIVE) latest else todayAll
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Planned materials for the selected day, grouped by hive.
    @OptIn(ExperimentalCoroutinesApi::class)
    val materialsByHiveForDate: StateFlow<Map<String, List<PlannedMaterialUiModel>>> =
        combine(_apiaryId, _selectedWorkDate) { id, date -> id to date }
            .flatMapLatest { (id, date) -> offlineRepository.watchPlannedMaterials(id, date) }
            .map { list -> list.groupBy { it.hiveName } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // Tasks for today and tomorrow, grouped by task title with the hive numbers each applies to.
    @OptIn(ExperimentalCoroutinesApi::class)
    val tasksGroupedState: StateFlow<Map<String, List<Int>>> = _apiaryId.flatMapLatest { id ->
        val zone = java.time.ZoneId.systemDefault()
        val todayStart = java.time.LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val tomorrowStart = java.time.LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Today is [todayStart, tomorrowStart) and tomorrow is [tomorrowStart, tomorrowStart +
        // 86_400_000), where 86_400_000 ms is 24 h. Titles from both days are merged, so the same
        // title gathers hive numbers from both days and a hive may appear twice under one title.
        combine(
            offlineRepository.watchTasksInRange(id, todayStart, tomorrowStart),
            offlineRepository.watchTasksInRange(id, tomorrowStart, tomorrowStart + 86_400_000L)
        ) { todayTasks, tomorrowTasks ->
            (todayTasks + tomorrowTasks).groupBy({ it.title }, { it.hiveNumber })
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    private val searchQuery = MutableStateFlow("")
    private val selectedFilter = MutableStateFlow("All Hives")

    @OptIn(ExperimentalCoroutinesApi::class)
    val hives: StateFlow<List<HiveEntity>> = _apiaryId.flatMapLatest { id ->
        combine(
            offlineRepository.getHivesFlow(id!!),
            searchQuery,
            selectedFilter
        ) { hives, query, filter ->
            var filtered = hives
            // A blank or whitespace-only query keeps every hive. A hive with a null queenLabel can
            // match only by name.
            if (query.isNotBlank()) {
                filtered = filtered.filter { 
                    it.name.contains(query, ignoreCase = true) || 
                    (it.queenLabel?.contains(query, ignoreCase = true) == true) 
                }
            }
            // "No Queen" is tested first because it checks queenId rather than deadQueenStatus.
            // Any other filter except "All Hives" must equal deadQueenStatus exactly, case
            // included.
            if (filter == "No Queen") {
                filtered = filtered.filter { it.queenId == null }
            } else if (filter != "All Hives") {
                filtered = filtered.filter { it.deadQueenStatus == filter }
            }
            filtered
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val reorgOperations: StateFlow<List<ReorgOperationEntity>> = _apiaryId.flatMapLatest { id ->
        offlineRepository.getReorgOperations(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val bankedQueens: StateFlow<List<QueenEntity>> = _apiaryId.flatMapLatest { id ->
        offlineRepository.getBankedQueens(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    private val _sttTranscript = MutableStateFlow("")
    val sttTranscript = _sttTranscript.asStateFlow()

    private var sttHelper: SpeechRecognizerHelper? = null

    // Background chunked STT
    private val _isChunkRecording = MutableStateFlow(false)
    val isChunkRecording = _isChunkRecording.asStateFlow()
    private var mediaPlayer: MediaPlayer? = null

    private var handsFreeTimerJob: Job? = null

    private val feedbackHelper by lazy { FeedbackHelper(application) }

    // Spoken keywords that start and stop hands-free recording.
    private val START_KEYWORDS: List<String> = emptyList()
    private val STOP_KEYWORDS: List<String> = emptyList()

    private var pollingJob: Job? = null
    private val activePolls = mutableSetOf<String>()

    private val _currentPlayingPath = MutableStateFlow<String?>(null)
    val currentPlayingPath = _currentPlayingPath.asStateFlow()

}
