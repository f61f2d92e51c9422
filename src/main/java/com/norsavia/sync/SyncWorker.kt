/*
 * Background WorkManager job that pushes locally stored apiary records to the server and pulls
 * apiary metadata back. Each run goes in a fixed order: it turns stray audio files into records,
 * sends queued deletions, uploads every pending record one at a time (audio as multipart, text as
 * a request object), then refreshes apiaries. Question, master and planner uploads carry a JSON
 * context built from local hives, their latest inspections and a weather forecast. Only per-record
 * retries and uncaught errors change the worker result.
 */
package com.norsavia.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norsavia.data.AppDatabase
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.SyncStatus
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.MeteoApiService
import com.norsavia.network.NetworkClient
import com.norsavia.network.TextRecordRequest
import com.norsavia.network.toEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Worker whose result tells WorkManager whether to retry; every database and network call here is
 * a suspend call made from doWork.
 */
class SyncWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val WORK_NAME = "audio_sync_work"
        /**
         * Log tag shared by every log line in this worker.
         */
        const val TAG = "CHAT_DEBUG"

        // Shared Open-Meteo client, created on first use.
        private val meteoApi: MeteoApiService by lazy {
            // The base URL can be overridden through the JVM system property read here; without it
            // the public Open-Meteo host is used.
            Retrofit.Builder()
                .baseUrl(System.getProperty("norsavia.weather.url", "https://api.open-meteo.com/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MeteoApiService::class.java)
        }
    }

    /**
     * Runs on the IO dispatcher because it touches files, Room and the network in sequence.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "▶ SyncWorker started")
            val db = AppDatabase.getInstance(appContext)
            val recordDao = db.recordDao()
            val api = NetworkClient.api
            // Set when any record asks for a retry; it decides the final result after all records
            // have been tried.
            var shouldRetry = false

            // Revive audio files on disk that have no DB record.
            sweepOrphanedAudio(appContext, recordDao)

            // 1. Process any pending deletions
            processPendingDeletions(appContext, api)

            // 2. Fetch ALL records that need syncing (both audio and text)
            val pendingRecords = recordDao.getPendingRecordsSync()
            Log.d(TAG, "Database check: found ${pendingRecords.size} pending record(s)")

            // An empty queue returns at once, so the apiary refresh in step 4 is skipped on such
            // runs.
            if (pendingRecords.isEmpty()) {
                Log.d(TAG, "✓ No pending records found to sync")
                return@withContext Result.success()
            } else {
                Log.d(TAG, "⏳ ${pendingRecords.size} record(s) to sync")
            }

            // 3. Sync records sequentially, waiting before every record after the first.
            for ((index, record) in pendingRecords.withIndex()) {
                // The first record uploads at once; with three records the loop waits twice, 8000
                // ms in all.
                if (index > 0) {
                    Log.d(TAG, "⏳ Delaying next upload by 4000ms...")
                    delay(4000)
                }

                val result = syncSingleRecord(record, api, recordDao)
                // Only a retry sets the flag. A success or a failure for one record lets the loop
                // go on and leaves the final result unchanged.
                if (result == Result.retry() || result is Result.Retry) {
                    shouldRetry = true
                }
            }

            // 4. Refresh apiaries from the server and write them to the DB.
            try {
                val apiaryDao = db.apiaryDao()
                val response = api.getApiaries()
                if (response.isSuccessful) {
                    // A null body or null data list inserts nothing but still logs success; a
                    // non-successful response logs nothing.
                    response.body()?.data?.forEach { dto ->
                        apiaryDao.insert(dto.toEntity())
                    }
                    Log.d(TAG, "✓ Apiaries synced from server")
                }
            } catch (e: Exception) {
                Log.e(TAG, "✗ Failed to sync apiaries metadata: ${e.message}")
                // Non-fatal: the record sync result stands
            }

            Log.d(TAG, "✓ SyncWorker cycle completed")
            // One retrying record makes WorkManager rerun the whole cycle, including records that
            // already synced.
            if (shouldRetry) Result.retry() else Result.success()
        } catch (e: Throwable) {
            // Any error that escapes the steps above becomes a retry, never a failure.
            Log.e(TAG, "✗ Critical failure in SyncWorker", e)
            Result.retry()
        }
    }

    /**
     * Finds `.ogg`/`.m4a`/`.wav` files on disk that have no associated DB record
     * and recreates the record so the recording is not lost. Revived records are
     * attached to the first local apiary; with none, the files wait for a later cycle.
     */
    private suspend fun sweepOrphanedAudio(appContext: Context, recordDao: RecordDao) {
        // Only the app cache subfolder is scanned, and only its direct children.
        val recordingsDir = File(appContext.cacheDir, "recordings")
        if (!recordingsDir.exists()) return
        // listFiles returns null when the path is not a readable directory, which ends the sweep
        // quietly.
        val files = recordingsDir.listFiles { _, name ->
            name.endsWith(".ogg") || name.endsWith(".m4a") || name.endsWith(".wav")
        } ?: return
        for (file in files) {
            // Files are matched to records by absolute path, so a record holding a relative path
            // would not count as owning its file.
            val existing = recordDao.getRecordByPathSync(file.absolutePath)
            if (existing != null) continue
            Log.w(TAG, "Found orphaned audio file, reviving: ${file.name}")
            // Get first available apiary
            val apiaryDao = AppDatabase.getInstance(appContext).apiaryDao()
            // Only the first emission of the apiary list is read. Records need an existing apiary
            // row, so with no apiary locally the file is left for a later cycle.
            val firstApiary = apiaryDao.getAllApiaries().first().firstOrNull()
            // Continue skips only this file; later files are still checked and hit the same
            // empty-apiary case.
            val fallbackApiaryId = firstApiary?.id ?: continue
            // Fallback timestamp: the file's modification time as an ISO-8601 UTC instant.
            val fileModified = java.time.Instant.ofEpochMilli(file.lastModified()).toString()
            // Try to extract timestamp from filename: apiary_voice_YYYYMMDD_HHMMSS.ext
            val timestamp = try {
                // The prefix is stripped and the rest is parsed in the device time zone; a name
                // that doesn't match the pattern throws and falls back to the modification time.
                val datePart = file.nameWithoutExtension.removePrefix("apiary_voice_")
                val format = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
                format.timeZone = java.util.TimeZone.getDefault()
                val date = format.parse(datePart)
                if (date != null) java.time.Instant.ofEpochMilli(date.time).toString() else fileModified
            } catch (e: Exception) {
                fileModified
            }

            // A fresh UUID is used because the file carries no record id; inspection mode and
            // pending processing are assumed since the original values are unknown.
            val recoveredRecord = RecordEntity(
                id = java.util.UUID.randomUUID().toString(),
                apiaryId = fallbackApiaryId,
                filePath = file.absolutePath,
                localTimestamp = timestamp,
                syncStatus = SyncStatus.SYNCING,
                mode = RecordMode.INSPECTION, // Default fallback
                serverRecordId = null,
                transcript = null,
                processingStatus = "PENDING"
            )
            recordDao.insert(recoveredRecord)
        }
    }

    private suspend fun syncSingleRecord(
        record: RecordEntity,
        api: ApiaryApiService,
        recordDao: RecordDao
    ): Result {
        // Handle TEXT-ONLY records — requires a non-blank transcript; a record without
        // file path and transcript falls through to the file check instead of sending
        // an empty text payload.
        if (record.filePath.isEmpty() && !record.transcript.isNullOrBlank()) {
            return syncTextRecord(record, api, recordDao)
        }

        // Reached for audio records and for records with neither a path nor a transcript; an empty
        // path gives a File that does not exist.
        val file = File(record.filePath)
        if (!file.exists()) {
            // MASTER/QUESTION records are kept without audio so they stay visible in chat
            if (record.mode == RecordMode.MASTER || record.mode == RecordMode.QUESTION) {
                Log.w(TAG, "Master/Question Audio missing: ${record.filePath}, but KEEPING record for chat visibility")
                return Result.success() 
            }
            
            Log.w(TAG, "File missing: ${record.filePath}, removing orphan")
            // Other modes lose the record. A failed delete is ignored and the method still returns
            // success.
            runCatching { recordDao.delete(record) }
            return Result.success()
        }

        // Prepare Multipart data
        val extension = file.extension.lowercase()
        // Any extension other than ogg or wav, m4a included, is sent as audio/mp4.
        val mimeType = when(extension) {
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            else -> "audio/mp4"
        }
        val reqFile = file.asRequestBody(mimeType.toMediaType())
        val audioPart = MultipartBody.Part.createFormData("audio", file.name, reqFile)

        val modeBody = record.mode.name.toRequestBody("text/plain".toMediaType())
        val apiaryIdBody = record.apiaryId.toRequestBody("text/plain".toMediaType())
        val timestampBody = record.localTimestamp.toRequestBody("text/plain".toMediaType())
        
        // Context for AI (only for Question/Master/Planner modes where AI needs it)
        val contextBody = if (record.mode == RecordMode.QUESTION || record.mode == RecordMode.MASTER || record.mode == RecordMode.PLANNER) {
             val contextJson = buildApiaryContext(record.apiaryId)
             contextJson?.toRequestBody("text/plain".toMediaType())
        } else null

        val response = try {
            api.uploadRecord(
                audio = audioPart,
                mode = modeBody,
                apiaryId = apiaryIdBody,
                localTimestamp = timestampBody,
                context = contextBody,
                timestampHeader = record.localTimestamp,
                clientRecordId = record.id
            )
        } catch (e: Throwable) {
            Log.e(TAG, "✗ Network error [${record.id}]: ${e.message}")
            return Result.retry()
        }

        val body = response.body()
        // HTTP success alone is not enough; the body must also report success, otherwise the error
        // branch runs.
        if (response.isSuccessful && body?.success == true) {
            val serverRecordId = body.recordId
            Log.d(TAG, "✓ Synced [${record.id}] with mode: ${record.mode}, serverId: $serverRecordId")

            Log.d(TAG, "💾 Saving serverId [$serverRecordId] to local DB for record [${record.id}]")
            // SUCCESS SYNC: Update record status
            try {
                val updated = record.copy(
                    syncStatus = SyncStatus.SYNCED,
                    serverRecordId = serverRecordId,
                    processingStatus = "PROCESSING"
                )
                recordDao.update(updated)
                Log.d(TAG, "✅ DB Update successful for [${record.id}]")
            } catch (e: Exception) {
                Log.e(TAG, "❌ DB Update FAILED for [${record.id}]: ${e.message}", e)
                // The server already accepted the upload here. A retry leaves the record pending,
                // so the next cycle may upload it again with the same client record id.
                return Result.retry()
            }
            return Result.success()
        }

        // A failure while reading the error body is logged as "Unknown" instead of ending the
        // method.
        val errBody = runCatching { response.errorBody()?.string() }.getOrNull() ?: "Unknown"
        Log.e(TAG, "✗ Server error [${record.id}]: HTTP ${response.code()} — $errBody. Mode to send: ${record.mode}")
        return when {
            // 401 yields failure, while any other status, including a 2xx whose body lacks
            // success, yields retry.
            response.code() == 401 -> Result.failure()
            else -> Result.retry()
        }
    }

    /**
     * Sends records that have a transcript but no file. It mirrors the audio path except in how a
     * failed local update is handled.
     */
    private suspend fun syncTextRecord(
        record: RecordEntity,
        api: ApiaryApiService,
        recordDao: RecordDao
    ): Result {
        // Context for AI (only for Question/Master/Planner modes where AI needs it)
        val contextJson = if (record.mode == RecordMode.QUESTION || record.mode == RecordMode.MASTER || record.mode == RecordMode.PLANNER) {
            buildApiaryContext(record.apiaryId)
        } else null

        val request = TextRecordRequest(
            transcript = record.transcript ?: "",
            mode = record.mode.name,
            apiaryId = record.apiaryId,
            localTimestamp = record.localTimestamp,
            context = contextJson
        )

        val response = try {
            api.uploadTextRecord(request)
        } catch (e: Throwable) {
            Log.e(TAG, "✗ Network error [${record.id}]: ${e.message}")
            return Result.retry()
        }

        val body = response.body()
        if (response.isSuccessful && body?.success == true) {
            val serverRecordId = body.recordId
            Log.d(TAG, "✓ Synced Text [${record.id}] with mode: ${record.mode}, serverId: $serverRecordId")

            // SUCCESS SYNC: Update record status
            try {
                // A failed update is swallowed and success is still returned, so the record can
                // remain pending locally and be sent again on a later cycle.
                recordDao.update(record.copy(syncStatus = SyncStatus.SYNCED, serverRecordId = serverRecordId, processingStatus = "PROCESSING"))
            } catch (e: Throwable) {
                // DB update failure is ignored
            }
            return Result.success()
        }

        val errBody = runCatching { response.errorBody()?.string() }.getOrNull() ?: "Unknown"
        Log.e(TAG, "✗ Server error [${record.id}]: HTTP ${response.code()} — $errBody. Mode to send: ${record.mode}")
        return when {
            response.code() == 401 -> Result.failure()
            else -> Result.retry()
        }
    }

    /**
     * Builds a JSON object with optional "hives" and "weather" keys, reading only the first
     * emission of each Room flow. It returns null when both are absent or on any error.
     */
    private suspend fun buildApiaryContext(apiaryId: String): String? {
        return try {
            val db = AppDatabase.getInstance(appContext)
            val hives = db.hiveDao().getHivesForApiary(apiaryId).first()
            
            // Fetch Apiary for weather coordinates
            val apiary = db.apiaryDao().getApiaryById(apiaryId).first()

            val hivesContext = hives.map { hive ->
                val lastInspection = db.inspectionDao().getLatestInspectionForHive(hive.hiveNumber).first()

                mapOf(
                    "num" to hive.hiveNumber,
                    "status" to hive.status,
                    "queen" to (hive.queenStatus ?: "UNKNOWN"),
                    "last_obs" to (lastInspection?.observations ?: "{}")
                )
            }
            
            val resultMap = mutableMapOf<String, Any>()
            if (hivesContext.isNotEmpty()) resultMap["hives"] = hivesContext

            // Fetch real-time weather if coordinates are available
            if (apiary?.latitude != null && apiary.longitude != null) {
                try {
                    val weatherResponse = meteoApi.getForecast(apiary.latitude, apiary.longitude)
                    if (weatherResponse.isSuccessful) {
                        weatherResponse.body()?.let {
                            resultMap["weather"] = it
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to fetch weather for context: ${e.message}")
                }
            }

            // An apiary with no hives and no weather yields null, and no context is sent.
            if (resultMap.isNotEmpty()) {
                com.google.gson.Gson().toJson(resultMap)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "✗ Failed to build apiary context: ${e.message}")
            null
        }
    }

    /**
     * Works through the locally stored deletion queue; its outcome never changes the worker
     * result.
     */
    private suspend fun processPendingDeletions(context: Context, api: ApiaryApiService) {
        val deletions = PendingDeletionManager.getDeletions(context)
        if (deletions.isEmpty()) return

        Log.d(TAG, "Processing ${deletions.size} pending deletions...")
        deletions.forEach { deletion ->
            try {
                // Unknown entity types count as failures and stay queued, so they are tried again
                // on every run.
                val success = when (deletion.entityType) {
                    "INSPECTION" -> api.deleteInspection(deletion.apiaryId, deletion.entityId).isSuccessful
                    "BATCH" -> api.deleteQueenBatch(deletion.apiaryId, deletion.entityId).isSuccessful
                    "APIARY" -> {
                        // Ids starting with "default", including "default" itself, never reach the
                        // server but are still removed from the queue as done.
                        if (deletion.entityId != "default" && !deletion.entityId.startsWith("default")) {
                            api.deleteApiary(deletion.entityId).isSuccessful
                        } else {
                            true // Default apiaries are not sent to the server
                        }
                    }
                    else -> false
                }

                // Only a confirmed success removes the entry; failed deletions stay queued for the
                // next run.
                if (success) {
                    Log.i(TAG, "Successfully synced deletion of ${deletion.entityType}: ${deletion.entityId}")
                    PendingDeletionManager.removeDeletion(context, deletion.entityId, deletion.entityType)
                } else {
                    Log.e(TAG, "Failed to sync deletion of ${deletion.entityType}: ${deletion.entityId}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error syncing deletion of ${deletion.entityType}: ${deletion.entityId}", e)
            }
        }
    }
}
