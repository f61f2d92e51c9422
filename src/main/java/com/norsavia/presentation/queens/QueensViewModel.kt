/*
 * Backs the queen screens: it keeps the current apiary id, derives from it a filtered list of
 * queens and a list of hives that can receive a queen, and builds one passport state for a single
 * queen. Changing the apiary id restarts both database queries through flatMapLatest. The passport
 * state in _uiState is shared by loadQueenPassportData and the bank, cull and attach actions,
 * which set isLoading, isSuccess and errorMessage on it. refreshData and updateQueen push and pull
 * data through OfflineRepository, while the Room flows bring the changed rows back into the lists.
 */
package com.norsavia.presentation.queens

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.HiveDao
import com.norsavia.data.InspectionDao
import com.norsavia.data.QueenDao
import com.norsavia.data.QueenEntity
import com.norsavia.network.SessionManager
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The DAO flows are the read path and OfflineRepository is the write and sync path, so UI lists
 * update only when the repository writes into the tables these DAOs observe.
 */
class QueensViewModel(
    private val queenDao: QueenDao,
    private val hiveDao: HiveDao,
    private val inspectionDao: InspectionDao,
    private val offlineRepository: OfflineRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * Set only by refreshData; it also serves as the guard against starting a second refresh.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Use SessionManager as primary source for apiaryId
    private val _apiaryId = MutableStateFlow(sessionManager.getApiaryId() ?: "default")
    /**
     * Falls back to "default" when the session has no apiary, so the queries below always run with
     * a non-null id.
     */
    val apiaryIdFlow: StateFlow<String> = _apiaryId.asStateFlow()

    /**
     * A non-blank session id replaces the current value; a null or blank one leaves it unchanged.
     */
    init {
        viewModelScope.launch {
            val id = sessionManager.getApiaryId()
            if (!id.isNullOrBlank()) {
                _apiaryId.value = id
            }
        }
    }

    // Список ульев для выбора
    @OptIn(ExperimentalCoroutinesApi::class)
    val emptyHives = _apiaryId.flatMapLatest { id ->
            Log.d("APIARY_QUEENS", "Collecting hives for apiaryId: $id")
            // flatMapLatest drops the previous apiary's hive query as soon as _apiaryId changes.
            hiveDao.getHivesForApiary(id)
        }
        .map { hives ->
            hives.filter { hive ->
                // Filter out placeholder or invalid hives
                // Filter out hives that already have a queen assigned
                val isInvalid = hive.hiveNumber == -1
                
                // Allow only hives that are explicitly marked as missing queen OR have no status/null string
                val isMissingQueen = hive.queenStatus == "MISSING" || hive.queenStatus.isNullOrBlank() || hive.queenStatus == "null"
                
                // A hive with hiveNumber 4 and queenStatus null, "" or "null" is kept; the same
                // hive with any other non-blank status, or any hive numbered -1, is dropped.
                !isInvalid && isMissingQueen
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Initially ALL, so queensList shows every queen until a filter is chosen.
     */
    private val _currentFilter = MutableStateFlow(QueenFilter.ALL)
    val currentFilter: StateFlow<QueenFilter> = _currentFilter.asStateFlow()

    // Поток маток
    @OptIn(ExperimentalCoroutinesApi::class)
    val queensList = combine(
        _apiaryId.flatMapLatest { id -> queenDao.getQueensForApiary(id) },
        _currentFilter
    ) { queens, filter ->
        when (filter) {
            // Filters compare exact status strings, so a queen whose status is "LOST_DEAD" appears
            // only under ALL.
            QueenFilter.ALL -> queens
            QueenFilter.LAYING -> queens.filter { it.status == "LAYING" }
            QueenFilter.VIRGIN -> queens.filter { it.status == "VIRGIN" }
            QueenFilter.QUEEN_CELL -> queens.filter { it.status == "QUEEN_CELL" }
            QueenFilter.BANKED -> queens.filter { it.status == "BANKED" }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Needs a Context for fetchInspections and WorkManager; returns at once while a refresh is
     * still running.
     */
    fun refreshData(context: android.content.Context) {
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            Log.i("QueensViewModel", "Manual refresh started")
            // Reads the session directly rather than _apiaryId, so an id set through
            // updateApiaryId alone is not used here.
            val currentApiary = sessionManager.getApiaryId() ?: "default"
            try {
                // A failure in fetchQueens skips fetchInspections, but the WorkManager sync below
                // is still enqueued.
                offlineRepository.fetchQueens(currentApiary)
                offlineRepository.fetchInspections(context, currentApiary)
            } catch (e: Exception) {
                Log.e("QueensViewModel", "Manual sync failed", e)
            }

            // Also trigger a WorkManager sync
            val workRequest = androidx.work.OneTimeWorkRequestBuilder<com.norsavia.sync.SyncWorker>().build()
            // REPLACE cancels any pending "manual_sync_queens" request, so repeated refreshes
            // leave at most one queued.
            androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
                "manual_sync_queens",
                androidx.work.ExistingWorkPolicy.REPLACE,
                workRequest
            )

            // Keep the refresh indicator visible briefly
            kotlinx.coroutines.delay(2000)
            // Cleared only after the 2000 ms delay, so the indicator stays up at least two seconds
            // even when the fetch is quick.
            _isRefreshing.value = false
        }
    }

    /**
     * Blank ids and the current id are ignored, so the hive and queen queries restart only on a
     * real change.
     */
    fun updateApiaryId(id: String) {
        if (id.isNotBlank() && id != _apiaryId.value) {
            Log.d("APIARY_QUEENS", "Updating apiaryId to: $id")
            _apiaryId.value = id
        }
    }

    /**
     * Selecting the active filter again toggles it off: with LAYING active, setFilter(LAYING) sets
     * ALL, and setFilter(VIRGIN) sets VIRGIN.
     */
    fun setFilter(filter: QueenFilter) {
        if (_currentFilter.value == filter) {
            _currentFilter.value = QueenFilter.ALL
        } else {
            _currentFilter.value = filter
        }
    }

    fun getQueenById(id: String) = queenDao.getQueenById(id)

    /**
     * Shared by every passport load and not reset in loadQueenPassportData, so edit mode carries
     * over when another queen is opened.
     */
    private val _isEditing = MutableStateFlow(false)
    private var passportJob: Job? = null
    
    /**
     * A blank id returns without touching uiState, so the previous passport stays shown.
     */
    fun loadQueenPassportData(queenId: String) {
        if (queenId.isBlank()) return

        // The previous queen's collector is cancelled first, so only this queen writes to uiState.
        passportJob?.cancel()
        passportJob = viewModelScope.launch {
            // Resets loading, error and success before the passport flow emits; each later
            // emission keeps the current errorMessage (unless it brings its own) and isSuccess, so
            // bank, cull or attach results set elsewhere survive passport updates.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, isSuccess = false) }
            
            // flatMapLatest rebuilds the inner flow on each queen emission, so a changed
            // hiveNumber switches to that hive's last inspection.
            queenDao.getQueenById(queenId)
                .flatMapLatest { queen ->
                    if (queen == null) {
                        // This state's errorMessage is kept by the collect below.
                        flowOf(QueenPassportUiState(isLoading = false, errorMessage = "Матрица не найдена"))
                    } else {
                        val hiveNum = queen.hiveNumber
                        if (hiveNum != null) {
                            // The inspection is looked up by hive number only, so this queen's
                            // passport shows the latest inspection of whatever hive she now
                            // occupies.
                            val inspectionFlow = inspectionDao.getLastInspectionForHive(hiveNum)
                            combine(inspectionFlow, _isEditing) { inspection, editing ->
                                QueenPassportUiState(
                                    queen = queen,
                                    inspection = inspection,
                                    isEditing = editing,
                                    isLoading = false
                                )
                            }
                        } else {
                            // A queen without a hive still reacts to edit toggles, with inspection
                            // null.
                            _isEditing.map { editing ->
                                QueenPassportUiState(
                                    queen = queen,
                                    inspection = null,
                                    isEditing = editing,
                                    isLoading = false
                                )
                            }
                        }
                    }
                }
                .collect { newState ->
                    _uiState.update { current ->
                        newState.copy(
                            isLoading = false,
                            errorMessage = newState.errorMessage ?: current.errorMessage,
                            isSuccess = current.isSuccess
                        )
                    }
                }
        }
    }

    /**
     * Clears the result of the last action, so the UI can consume isSuccess or an error once.
     */
    fun resetSuccessState() {
        _uiState.update { it.copy(isSuccess = false, errorMessage = null) }
    }

    fun toggleEditMode() {
        _isEditing.value = !_isEditing.value
    }

    /**
     * The apiary id is taken when the call is made, before the coroutine starts.
     */
    fun updateQueen(updatedQueen: QueenEntity) {
        val apiaryId = sessionManager.getApiaryId() ?: "default"
        viewModelScope.launch {
            // Stamped with the current epoch milliseconds before saving, so the stored row and the
            // synced patch carry the same value.
            val queenWithUpdatedAt = updatedQueen.copy(locallyModifiedAt = System.currentTimeMillis())
            // Мгновенное локальное сохранение
            queenDao.upsertQueen(queenWithUpdatedAt)
            // Синхронизация изменений
            offlineRepository.syncQueenPatch(apiaryId, queenWithUpdatedAt)
        }
    }

    // ── передача в банк/выбраковка ──
    
    private val _uiState = MutableStateFlow(QueenPassportUiState())
    /**
     * Read-only view of the passport state written by loadQueenPassportData and the three queen
     * actions.
     */
    val uiState = _uiState.asStateFlow()

    /**
     * Sets status BANKED and clears both hive number and acceptance date; isSuccess goes true only
     * after updateQueenStatus returns without throwing.
     */
    fun moveQueenToBank(queenId: String) {
        val apiaryId = sessionManager.getApiaryId() ?: "default"
        Log.d("APIARY_DEBUG", "ViewModel: moveQueenToBank queenId=$queenId")
        
        viewModelScope.launch {
            try {
                // errorMessage is cleared before the call, so an earlier failure does not stay
                // visible during a retry.
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                offlineRepository.updateQueenStatus(
                    apiaryId = apiaryId,
                    queenId = queenId,
                    status = "BANKED",
                    hiveNumber = null, // Clear the hive
                    acceptanceDate = null
                )
                _uiState.update { it.copy(isLoading = false, isSuccess = true) }
            } catch (e: Exception) {
                Log.e("APIARY_DEBUG", "moveQueenToBank FAILED", e)
                _uiState.update { it.copy(isLoading = false, errorMessage = "Ошибка при перемещении в банк") }
            }
        }
    }

    /**
     * Same flow as moveQueenToBank but with status LOST_DEAD.
     */
    fun killQueen(queenId: String) {
        val apiaryId = sessionManager.getApiaryId() ?: "default"
        Log.d("APIARY_DEBUG", "ViewModel: killQueen queenId=$queenId")
        
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                offlineRepository.updateQueenStatus(
                    apiaryId = apiaryId,
                    queenId = queenId,
                    status = "LOST_DEAD",
                    hiveNumber = null,
                    acceptanceDate = null
                )
                _uiState.update { it.copy(isLoading = false, isSuccess = true) }
            } catch (e: Exception) {
                Log.e("APIARY_DEBUG", "killQueen FAILED", e)
                _uiState.update { it.copy(isLoading = false, errorMessage = "Ошибка при выбраковке матки") }
            }
        }
    }

    /**
     * Sets status LAYING with the given hive and today's date as the acceptance date.
     */
    fun attachQueenToHive(queenId: String, hiveNumber: Int) {
        val apiaryId = sessionManager.getApiaryId() ?: "default"
        Log.d("APIARY_DEBUG", "ViewModel: attachQueenToHive queenId=$queenId hiveNumber=$hiveNumber")
        
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                // LocalDate.toString gives ISO yyyy-MM-dd in the device's default time zone.
                val dateNow = java.time.LocalDate.now().toString()
                offlineRepository.updateQueenStatus(
                    apiaryId = apiaryId,
                    queenId = queenId,
                    status = "LAYING",
                    hiveNumber = hiveNumber,
                    acceptanceDate = dateNow
                )
                // On success the hive's row is written through the repository, so emptyHives
                // updates only once that hive's queenStatus leaves the allowed values.
                _uiState.update { it.copy(isLoading = false, isSuccess = true) }
            } catch (e: Exception) {
                Log.e("APIARY_DEBUG", "attachQueenToHive FAILED", e)
                _uiState.update { it.copy(isLoading = false, errorMessage = "Ошибка при подсадке в улей") }
            }
        }
    }

}
