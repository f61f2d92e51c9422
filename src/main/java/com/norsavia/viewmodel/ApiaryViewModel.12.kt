package com.norsavia.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordMode
import com.norsavia.network.SessionManager
import com.norsavia.repository.MasterConfirmation
import com.norsavia.repository.OfflineRepository
import com.norsavia.sync.SyncWorker
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var recordDao: RecordDao
    internal lateinit var sessionManager: SessionManager
    internal lateinit var offlineRepository: OfflineRepository
    private lateinit var prefs: SharedPreferences

    private val _activeTutorial = MutableStateFlow<String?>(null)

    private val _apiaryId = MutableStateFlow("")

    private var pollingJob: Job? = null

    private val _isRefreshing = MutableStateFlow(false)

    private val _pendingConfirmation = MutableStateFlow<MasterConfirmation?>(null)

    private val _currentMode = MutableStateFlow(RecordMode.MASTER)

    private val _masterSessionStart = MutableStateFlow<Instant?>(null)

    private val _questionSessionStart = MutableStateFlow<Instant?>(null)

    private val _currentPlayingPath = MutableStateFlow<String?>(null)
    val currentPlayingPath: StateFlow<String?> = _currentPlayingPath

    fun onDismissMasterConfirmation() {
        val id = _pendingConfirmation.value?.id
        // The confirmation is cleared before the database write, so the UI hides it at once. A
        // null id skips the write.
        _pendingConfirmation.value = null
        if (id != null) {
            viewModelScope.launch(Dispatchers.IO) {
                recordDao.getRecordByIdSync(id)?.let { rec ->
                    recordDao.update(rec.copy(status = "CANCELLED"))
                }
            }
        }
    }

    fun startTutorial(type: String) {
        _activeTutorial.value = type
    }

    fun dismissTutorial() {
        _activeTutorial.value = null
    }

    // ACTIONS
    fun startPolling() {
        val apiaryId = sessionManager.getApiaryId() ?: ""
        android.util.Log.d("Polling", "Starting polling for apiary: $apiaryId")
        // A blank apiary id falls back to "default" and only ensures that row exists; no polling
        // starts for it.
        if (apiaryId.isBlank()) {
            _apiaryId.value = "default"
            pollingJob?.cancel()
            pollingJob = viewModelScope.launch(Dispatchers.IO) {
                offlineRepository.ensureApiaryExists("default")
            }
            return
        }
        _apiaryId.value = apiaryId

        // Cancelling first keeps at most one polling job alive across repeated calls.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch(Dispatchers.IO) {
            // Ensure the apiary row exists before polling
            offlineRepository.ensureApiaryExists(apiaryId)
            syncProcessingRecordsStatus()
            offlineRepository.startPollingData(getApplication<Application>().applicationContext, apiaryId)
        }
    }

    fun refreshData() {
        // A refresh already in progress makes further calls return without doing anything.
        if (_isRefreshing.value) return
        viewModelScope.launch {
            _isRefreshing.value = true
            Log.i("ViewModel", "Manual refresh started")

            // 1. Clear session
            clearSession(_currentMode.value)

            // 2. Refresh data
            offlineRepository.syncTasks(getApiaryId())
            // REPLACE cancels any pending or running "audio_sync_work" and enqueues a fresh one,
            // so repeated refreshes leave one sync job, not a queue.
            WorkManager.getInstance(getApplication())
                .enqueueUniqueWork(
                    "audio_sync_work",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
                )

            // 3. Restart polling
            startPolling()

            fetchPlannerDraft()

            // Keeps the refresh indicator up at least 1.5 s after the steps above, so a quick
            // refresh still shows visible feedback.
            delay(1500)
            _isRefreshing.value = false
        }
    }

    fun clearSession(mode: RecordMode) {
        val now = Instant.now()
        val nowMs = now.toEpochMilli()
        when (mode) {
            RecordMode.MASTER -> {
                _masterSessionStart.value = now
                // The start time is also written to prefs so it survives a restart. Modes other
                // than MASTER and QUESTION are ignored.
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

    private var mediaPlayer: android.media.MediaPlayer? = null

    fun playLocalAudio(path: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // Playing the path that is already playing acts as a stop toggle.
                if (_currentPlayingPath.value == path) {
                    stopLocalAudio()
                    return@launch
                }

                // Releases any previous player before a new one is created.
                stopLocalAudio()

                mediaPlayer = android.media.MediaPlayer().apply {
                    setDataSource(path)
                    prepare()
                    start()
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

    fun stopLocalAudio() {
        mediaPlayer?.apply {
            release()
        }
        // Clearing the path lets the next play of the same file start again instead of toggling
        // off.
        mediaPlayer = null
        _currentPlayingPath.value = null
    }
}
