package com.norsavia.repository

import android.util.Log
import com.norsavia.data.HiveDao
import com.norsavia.data.QueenDao
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.QueenPatchRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Writes each queen change to Room first, then sends it to the API; the local write stays even
 * when the PATCH fails.
 */
class OfflineRepository(
    private val queenDao: QueenDao,
    private val hiveDao: HiveDao,
    private val api: ApiaryApiService
) {

    /**
     * OFFLINE-FIRST PATTERN:
     * 1. Update Room immediately
     * 2. Sync to API via PATCH with specific fields
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun updateQueenStatus(
        queenId: String,
        status: String,
        hiveNumber: Int?,
        apiaryId: String,
        acceptanceDate: String?
    ): Boolean = withContext(Dispatchers.IO) {
        coroutineScope {
            try {
                Log.d(TAG, "OfflineRepo: updateQueenStatus queenId=$queenId, status=$status, hive=$hiveNumber")
                
                // 0. CAPTURE OLD HIVE (Needed for turning old hive RED)
                val oldHiveNumber = queenDao.getQueenByIdOnce(queenId)?.hiveNumber
                
                // 1. Prepare local updates
                val now = System.currentTimeMillis()
                // Hive ids join apiary and number, e.g. apiary "A1" and hive 7 give "A1_7"; a null
                // number leaves newHiveId null.
                val newHiveId = hiveNumber?.let { "${apiaryId}_${it}" }
                
                // 2. UPDATE ROOM IMMEDIATELY
                val queenUpdated = queenDao.updateSelective(
                    queenId,
                    status,
                    newHiveId,
                    acceptanceDate
                )
                
                // hiveNumber is updated directly as Int.
                if (hiveNumber != null) {
                    queenDao.updateHiveNumber(queenId, hiveNumber)
                } else if (status == "BANKED" || status == "LOST_DEAD") {
                    // A banked or lost queen with no hive given is detached from any hive; other
                    // statuses keep their old hive number.
                    queenDao.updateHiveNumber(queenId, null)
                }
                
                // 3. APPLY PROTECTION TIMESTAMP (Protect against polling refresh)
                queenDao.updateLocallyModifiedAt(queenId, now)
                
                Log.d(TAG, "Room: rows=$queenUpdated, locallyModifiedAt=$now")
                
                // 4. UPDATE HIVE (NEW)
                if ((status == "LAYING" || status == "VIRGIN") && hiveNumber != null) {
                    hiveDao.updateHiveQueenStatus(hiveNumber, "GREEN", "LAYING", now)
                    Log.d(TAG, "Room: Hive #$hiveNumber -> GREEN/LAYING")
                }
                
                // Uses the hive read before the update, since the queen's hive number may already
                // be cleared by now.
                if ((status == "BANKED" || status == "LOST_DEAD") && oldHiveNumber != null) {
                    hiveDao.updateHiveQueenStatus(oldHiveNumber, "RED", "MISSING", now)
                    Log.d(TAG, "Room: Old hive #$oldHiveNumber -> RED/MISSING")
                }
                
                // 5. SYNC TO API using PATCH
                val request = QueenPatchRequest(
                    status,
                    hiveNumber,
                    acceptanceDate
                )
                
                Log.d(TAG, "OfflineRepo: Syncing via PATCH...")
                // Room is already changed, so a failed or thrown call returns false but never
                // rolls back the local rows.
                val response = api.patchQueen(apiaryId, queenId, request)
                
                // Only a successful PATCH resets the timestamp to 0; on failure it stays at now,
                // keeping the local change protected from polling.
                if (response.isSuccessful) {
                    // 6. CLEAR PROTECTION: Mark sync as successful
                    queenDao.updateLocallyModifiedAt(queenId, 0)
                    Log.d(TAG, "OfflineRepo: PATCH SUCCESS, protection cleared")
                    true
                } else {
                    Log.e(TAG, "OfflineRepo: PATCH FAILED code=${response.code()}")
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "OfflineRepo: ERROR", e)
                false
            }
        }
    }

    companion object {
        private const val TAG = "APIARY_DEBUG"
    }
}
