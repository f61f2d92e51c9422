package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.RecordDao
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.repository.OfflineRepository
import com.google.gson.Gson
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows part 10 of 13 of the ApiaryViewModel class. It holds the code that polls
// a locally saved record until its server status settles, and the code that re-checks
// records left in PROCESSING. Members declared in other parts and used here:
//   private fun getApiaryId(): String
class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    private val offlineRepository: OfflineRepository
    private val recordDao: RecordDao

    /**
     * Record ids with a polling loop in flight, so a second call for the same record does not
     * start a duplicate loop.
     */
    private val activePolls = mutableSetOf<String>()

    private fun pollRecordStatus(recordId: String) {
        if (activePolls.contains(recordId)) return
        activePolls.add(recordId)

        Log.d("CHAT_DEBUG", "▶ Started polling for record: $recordId")

        viewModelScope.launch {
            // Give the server a moment before the first status check.
            delay(3_000L)

            var status = "PROCESSING"
            var attempts = 0
            val maxAttempts = 40 // Max ~2 minutes (40 * 3s)

            // Ends on the first status other than PROCESSING, or after 40 attempts with status
            // still PROCESSING.
            while (status == "PROCESSING" && attempts < maxAttempts) {
                // Try to fetch the latest status from the backend directly
                val currentRecordForLog = recordDao.getRecordByIdSync(recordId)
                val serverIdForLog = currentRecordForLog?.serverRecordId ?: "null"
                
                Log.d("CHAT_DEBUG", "⏳ Polling record $recordId (serverId: $serverIdForLog) (attempt ${attempts + 1})...")
                
                val fetchedStatus = offlineRepository.fetchRecordStatus(recordId)

                // A null result, such as a failed request, counts as still PROCESSING and uses up
                // an attempt instead of ending the loop.
                status = fetchedStatus ?: "PROCESSING"

                if (status == "PROCESSING") {
                    delay(3_000L)
                    attempts++
                }
            }

            Log.d("CHAT_DEBUG", "✓ Polling finished for $recordId. Final status: $status")

            // Removed before the reorg parsing so that an early return or parse exception below
            // cannot leave the id blocked for later polls.
            activePolls.remove(recordId)

            // After successful status sync, check whether the answer carries a reorg intent
            if (status == "DONE") {
                try {
                    val record = recordDao.getRecordByIdSync(recordId)
                    val answer = record?.answer
                    // Cheap substring check that skips JSON parsing for ordinary answers. The key
                    // could appear anywhere in the text, so the parsed shape is still checked
                    // below.
                    if (answer != null && answer.contains("_reorgIntent")) {
                        val gson = Gson()
                        @Suppress("UNCHECKED_CAST")
                        val parsed = gson.fromJson(answer, Map::class.java) as Map<String, Any?>
                        @Suppress("UNCHECKED_CAST")
                        val reorg = parsed["_reorgIntent"] as? Map<String, Any?> ?: return@launch
                        val type = reorg["type"] as? String ?: return@launch
                        // Gson reads untyped JSON numbers as Double, hence the Number-to-Int step.
                        // Non-numeric entries are dropped, so [3.0, "x"] gives [3].
                        val sources = (reorg["sourceHiveNumbers"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
                        val targets = (reorg["targetHiveNumbers"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
                        val survivorQueen = (reorg["survivedQueenHiveNumber"] as? Number)?.toInt()

                        // A single-source MERGE without distinct targets still waits for its pair.
                        val isPendingPair = type == "MERGE" && sources.size == 1 &&
                                (targets.isEmpty() || targets == sources)

                        // New operations start as DRAFT unless they still need a pair.
                        val operation = ReorgOperationEntity(
                            id = "reorg_$recordId",
                            apiaryId = getApiaryId(),
                            type = type,
                            sourceHiveNumbers = sources.map { it.toString() },
                            targetHiveNumbers = if (isPendingPair) emptyList() else targets.map { it.toString() },
                            survivedQueenHiveNumber = survivorQueen?.toString(),
                            status = if (isPendingPair) "PENDING_PAIR" else "DRAFT",
                            createdAt = Instant.now().toString()
                        )
                        
                        offlineRepository.saveReorgOperation(operation)
                        Log.i("REORG", "✓ Auto-created ${if (isPendingPair) "PENDING_PAIR" else "DRAFT"} reorg: $type, sources=$sources, targets=$targets")
                    }
                } catch (e: Exception) {
                    Log.e("REORG", "Failed to parse reorg intent", e)
                }
            }
        }
    }

    fun syncProcessingRecordsStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("CHAT_DEBUG", "Checking for local records stuck in PROCESSING...")
                val stuckRecords = recordDao.getProcessingRecordsOnce()
                if (stuckRecords.isEmpty()) {
                    Log.d("CHAT_DEBUG", "No local records currently in PROCESSING state.")
                    return@launch
                }

                Log.d("CHAT_DEBUG", "Found ${stuckRecords.size} records in PROCESSING state. Fetching statuses...")
                for (record in stuckRecords) {
                    // Records without a server id are skipped and stay in PROCESSING locally.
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

}
