package com.norsavia.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.ApiaryDao
import com.norsavia.data.ApiaryEntity
import com.norsavia.data.AppDatabase
import com.norsavia.data.HiveEntity
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.TaskEntity
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.ApiaryPatchRequest
import com.norsavia.network.MeteoResponse
import com.norsavia.network.SessionManager
import com.norsavia.repository.MasterConfirmation
import com.norsavia.repository.Question
import com.norsavia.ui.AppColors
import com.norsavia.ui.InspectionUiModel
import com.norsavia.utils.FeedbackHelper
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the state of the active apiary, its records and the work cockpit. Every lateinit flow must
 * be assigned before it is read, or access throws.
 */
class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var db: AppDatabase
    private lateinit var api: ApiaryApiService

    lateinit var isRecording: StateFlow<Boolean>
        private set

    lateinit var isRefreshing: StateFlow<Boolean>
        private set

    // Work Mode: separa modalità registrazione audio
    private lateinit var _currentMode: MutableStateFlow<RecordMode>
    lateinit var currentMode: StateFlow<RecordMode>
        private set

    lateinit var pendingConfirmation: StateFlow<MasterConfirmation>
        private set

    lateinit var toastMessage: SharedFlow<String>
        private set

    lateinit var latestAssistantQuestion: StateFlow<Question>
        private set

    lateinit var isWaitingForAnswer: StateFlow<Boolean>
        private set

    lateinit var pendingConflict: StateFlow<MasterConflict>
        private set

    // Meteo
    lateinit var currentWeather: StateFlow<MeteoResponse?>
        private set
    lateinit var activeTutorial: StateFlow<String?>
        private set
    lateinit var plannerDraft: StateFlow<String?>
        private set

    private val feedbackHelper: FeedbackHelper by lazy { FeedbackHelper(getApplication()) }

    private lateinit var prefs: SharedPreferences
    private lateinit var _isBreederMode: MutableStateFlow<Boolean>
    lateinit var isBreederMode: StateFlow<Boolean>
        private set

    fun setBreederMode(enabled: Boolean) {
        _isBreederMode.value = enabled
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putBoolean("is_breeder_mode", enabled).apply()
        // Keeps the shared colour state in step with the flag.
        AppColors.setBreederMode(enabled)
    }

    private lateinit var sessionManager: SessionManager
    private lateinit var _apiaryId: MutableStateFlow<String>

    // Un id vuoto ricade sull'apiario "default"
    private fun getApiaryId(): String = _apiaryId.value.ifBlank { "default" }

    lateinit var apiaryIdFlow: StateFlow<String?>
        private set

    // --- DATI DA DAO ---
    private lateinit var apiaryDao: ApiaryDao
    lateinit var allApiaries: StateFlow<List<ApiaryEntity>>
        private set
    lateinit var activeRecordsQueue: StateFlow<List<RecordEntity>>
        private set

    lateinit var chatHistory: StateFlow<List<ChatEntry>>
        private set

    lateinit var upcomingTasks: StateFlow<List<TaskEntity>>
        private set

    lateinit var currentApiaryName: StateFlow<String>
        private set

    fun renameApiaryLocal(newName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The local write comes first. An existing row is renamed, and a missing one is
            // created under the current id.
            val entity = db.apiaryDao().getApiaryById(getApiaryId()).firstOrNull()
            if (entity != null) {
                db.apiaryDao().update(entity.copy(name = newName))
            } else {
                db.apiaryDao().insert(ApiaryEntity(getApiaryId(), newName))
            }
            // Sincronizzazione remota: gli errori vengono solo registrati
            try {
                // Runs only after the local write. A failed or thrown sync is logged and the local
                // rename is kept.
                val response = api.updateApiary(getApiaryId(), ApiaryPatchRequest(newName))
                if (!response.isSuccessful) {
                    Log.e("ApiaryViewModel", "Failed to sync apiary rename: " + response.code())
                }
            } catch (e: Exception) {
                Log.e("ApiaryViewModel", "Error syncing apiary rename: " + e.message)
            }
        }
    }

    fun createNewApiary(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The new apiary gets a random UUID and is only stored locally. The active apiary does
            // not change.
            val newId = UUID.randomUUID().toString()
            db.apiaryDao().insert(ApiaryEntity(newId, name))
        }
    }

    fun deleteApiary(targetApiaryId: String, onSuccess: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.Main) {
            val apiaries = allApiaries.value
            // The last remaining apiary can never be deleted. In that case onSuccess is not
            // called.
            if (apiaries.size <= 1) {
                Log.w("ApiaryViewModel", "Cannot delete the last remaining apiary")
                return@launch
            }
            // Se si elimina l'apiario attivo, si passa al primo degli altri
            val nextApiaryId = if (targetApiaryId == getApiaryId()) {
                apiaries.firstOrNull { it.id != targetApiaryId }?.id ?: "default"
            } else {
                null
            }
            withContext(Dispatchers.IO) {
                db.apiaryDao().deleteById(targetApiaryId)
            }
            // Switching happens only after the delete has finished, so polling restarts for the
            // new apiary.
            if (nextApiaryId != null) {
                selectApiary(nextApiaryId)
            }
            // Runs on the main dispatcher and only after a delete actually happened.
            onSuccess()
        }
    }

    fun switchToNextApiary() {
        val apiaries = allApiaries.value
        if (apiaries.size <= 1) return
        val index = apiaries.indexOfFirst { it.id == getApiaryId() }
        // Wraps forwards. With size 3 and index 2, (2 + 1) % 3 = 0 gives the first entry. An index
        // of -1 also lands on the first entry.
        selectApiary(apiaries[(index + 1) % apiaries.size].id)
    }

    fun switchToPreviousApiary() {
        val apiaries = allApiaries.value
        if (apiaries.size <= 1) return
        val index = apiaries.indexOfFirst { it.id == getApiaryId() }
        // Wraps backwards. An index of 0 goes to the last entry, and so does -1, when the active
        // id is not in the list. For example, with size 3 and index 0, the result is index 2.
        selectApiary(apiaries[if (index <= 0) apiaries.size - 1 else index - 1].id)
    }

    private fun selectApiary(id: String) {
        // Selecting the current id does nothing, so polling is not restarted and the id is not
        // saved again. This compares the raw id, not the "default" fallback.
        if (_apiaryId.value == id) return
        _apiaryId.value = id
        sessionManager.saveApiaryId(id)
        startPolling()
        Log.i("ApiaryViewModel", "\u2713 Switched to apiary: " + id)
    }

    lateinit var recentInspections: StateFlow<List<InspectionUiModel>>
        private set

    lateinit var allInspections: StateFlow<List<InspectionUiModel>>
        private set

    lateinit var allQueenBatches: StateFlow<List<QueenBatchEntity>>
        private set

    // --- COCKPIT LAVORI ---

    enum class WorkTab { WORKS, MATERIALS, REORG }
    enum class WorkGrouping { BY_HIVE, BY_TASK }

    private lateinit var _selectedWorkTab: MutableStateFlow<WorkTab>
    lateinit var selectedWorkTab: StateFlow<WorkTab>
        private set

    private lateinit var _selectedGrouping: MutableStateFlow<WorkGrouping>
    lateinit var selectedGrouping: StateFlow<WorkGrouping>
        private set

    private lateinit var _selectedWorkDate: MutableStateFlow<String>
    lateinit var selectedWorkDate: StateFlow<String>
        private set

    lateinit var worksState: StateFlow<List<InspectionUiModel>>
        private set

    lateinit var materialsByHiveForDate: StateFlow<Map<String, List<PlannedMaterialUiModel>>>
        private set

    lateinit var tasksGroupedState: StateFlow<Map<String, List<Int>>>
        private set

    fun setWorkTab(tab: WorkTab) { _selectedWorkTab.value = tab }
    fun setGrouping(grouping: WorkGrouping) { _selectedGrouping.value = grouping }
    fun setWorkDate(date: String) { _selectedWorkDate.value = date }

    // STATES FILTRI ALVEARI
    lateinit var searchQuery: MutableStateFlow<String>
        private set

    lateinit var selectedFilter: MutableStateFlow<String?>
        private set

    lateinit var hives: StateFlow<List<HiveEntity>>
        private set

    lateinit var reorgOperations: StateFlow<List<ReorgOperationEntity>>
        private set

    lateinit var bankedQueens: StateFlow<List<QueenEntity>>
        private set

    fun updateSearchQuery(query: String) { searchQuery.value = query }
    fun updateFilter(filter: String?) { selectedFilter.value = filter }

    fun setMode(mode: RecordMode) {
        _currentMode.value = mode
    }

    lateinit var sttTranscript: StateFlow<String>
        private set

    lateinit var isChunkRecording: StateFlow<Boolean>
        private set

}
