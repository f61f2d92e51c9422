package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.norsavia.audio.SpeechRecognizerHelper
import com.norsavia.data.SyncStatus
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.MeteoApiService
import com.norsavia.network.MeteoResponse
import com.norsavia.sync.SyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    private val api: ApiaryApiService = RetrofitClient.createService(application)
    private val meteoApi: MeteoApiService = RetrofitClient.createMeteoService(application)

    private val offlineRepository = (application as ApiaryApplication).container.offlineRepository
    private val db = (application as ApiaryApplication).container.db
    private val recordDao = db.recordDao()
    private val apiaryDao = db.apiaryDao()
    private var sttHelper: SpeechRecognizerHelper? = null

    private val _currentWeather = MutableStateFlow<MeteoResponse?>(null)
    val currentWeather: StateFlow<MeteoResponse?> = _currentWeather

    private val _plannerDraft = MutableStateFlow<String?>(null)

    private var handsFreeTimerJob: kotlinx.coroutines.Job? = null

    fun retrySync(recordId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val record = recordDao.getRecordByIdSync(recordId) ?: return@launch
            // No server id means the upload never finished, so the whole upload is queued again
            // rather than only reprocessing.
            if (record.serverRecordId == null) {
                recordDao.update(record.copy(syncStatus = SyncStatus.SYNCING, processingStatus = "PROCESSING"))
                val syncRequest = OneTimeWorkRequestBuilder<SyncWorker>().build()
                // REPLACE under the shared name "audio_sync_work" cancels any pending sync job and
                // starts a fresh one, so only one sync job runs at a time.
                WorkManager.getInstance(getApplication()).enqueueUniqueWork(
                    "audio_sync_work",
                    ExistingWorkPolicy.REPLACE,
                    syncRequest
                )
                pollRecordStatus(recordId)
            } else {
                // The record already exists on the server, so it stays SYNCED and only server-side
                // processing is requested again.
                recordDao.update(record.copy(syncStatus = SyncStatus.SYNCED, processingStatus = "PROCESSING"))
                val success = offlineRepository.retryRecordProcessing(record.serverRecordId)
                if (success) {
                    pollRecordStatus(recordId)
                } else {
                    // This copy is built from the record as first read, so every field except the
                    // two statuses keeps its value from before the retry.
                    recordDao.update(record.copy(syncStatus = SyncStatus.SYNCED, processingStatus = "ERROR"))
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        stopLocalAudio()
        handsFreeTimerJob?.cancel()
        // A failure while releasing the feedback helper is swallowed so that the speech helper
        // below is still stopped.
        try {
            getFeedbackHelper().release()
        } catch (e: Exception) {
        }
        sttHelper?.stop()
    }
    
    fun saveApiaryLocation(lat: Double, lon: Double) {
        viewModelScope.launch {
            // 1. Сохраняем локально
            apiaryDao.updateCoordinates(getApiaryId(), lat, lon)
            
            // 2. Обновляем погоду
            fetchWeather(lat, lon)
            
            // 3. Отправляем на сервер
            try {
                val apiaryId = getApiaryId()
                // An id of "default" or an empty id is never sent, so the coordinates stay local
                // only.
                if (apiaryId != "default" && apiaryId.isNotEmpty()) {
                    val response = api.updateApiary(
                        apiaryId = apiaryId,
                        body = com.norsavia.network.ApiaryPatchRequest(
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

    private fun fetchWeather(lat: Double, lng: Double) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resp = meteoApi.getForecast(lat, lng)
                if (resp.isSuccessful) {
                    // Only a successful response replaces the weather, and a failed call keeps the
                    // last value. A successful response with no body sets it to null.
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

    fun fetchPlannerDraft() {
        viewModelScope.launch {
            try {
                val response = api.getPlanner(getApiaryId())
                // The draft changes only when the body reports success, and otherwise the previous
                // draft is kept.
                if (response.isSuccessful && response.body()?.success == true) {
                     val draftText = response.body()?.data?.toString()
                     _plannerDraft.value = draftText
                }
            } catch (e: Exception) {
                android.util.Log.e("ApiaryViewModel", "Error fetching planner: ${e.message}")
            }
        }
    }

    enum class WorkGrouping {
        BY_HIVE,
        BY_TASK
    }

    enum class WorkTab {
        WORKS,
        MATERIALS,
        REORG
    }

}
