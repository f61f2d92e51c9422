package com.norsavia.repository

import android.content.Context
import android.util.Log
import com.norsavia.sync.PendingDeletion
import com.norsavia.sync.PendingDeletionManager

/**
 * Records the deletion as pending before any local or remote work, so an interrupted or failed run
 * leaves it queued; it is removed only once the backend confirms or the apiary is local-only.
 */
internal suspend fun OfflineRepository.deleteApiaryRemote(context: Context, apiaryId: String): Boolean {
    PendingDeletionManager.addDeletion(context, PendingDeletion(apiaryId, "APIARY", apiaryId))
    
    try {
        // 1. Delete local inspections (cascade)
        val hives = hiveDao.getHivesForApiaryOnce(apiaryId)
        for (hive in hives) {
            // Inspections are keyed by hive number, so they must be removed while the hive rows
            // still exist to be looked up.
            inspectionDao.deleteInspectionsForHive(hive.hiveNumber)
        }

        // 2. Delete queens, hives, records
        queenDao.clearQueens(apiaryId)
        hiveDao.clearHives(apiaryId)
        recordDao.clearRecords(apiaryId)

        // 3. Delete the apiary itself
        val apiary = apiaryDao.getApiaryByIdOnce(apiaryId)
        // A missing apiary row is not an error; the backend call still runs so a server-side copy
        // is removed.
        if (apiary != null) {
            apiaryDao.delete(apiary)
        }

        // 4. Sync with backend
        if (apiaryId == "default" || apiaryId.startsWith("default")) {
            // Only clear local cache — never touch the backend for synthetic fallback apiaries
            Log.d("OFFLINE_REPO", "Skipping backend sync for local-only apiary: $apiaryId")
            PendingDeletionManager.removeDeletion(context, apiaryId, "APIARY")
            // Returns true without any request; the pending entry is dropped because nothing
            // remote exists to retry.
            return true
        }
        
        val response = api.deleteApiary(apiaryId)
        if (response.isSuccessful) {
            Log.d("OFFLINE_REPO", "Successfully synced apiary deletion on server: $apiaryId")
            PendingDeletionManager.removeDeletion(context, apiaryId, "APIARY")
            return true
        } else {
            Log.e("OFFLINE_REPO", "Failed to sync apiary deletion: ${response.code()}")
            // Local data is already gone, but the pending entry stays queued for a later retry.
            return false
        }
    } catch (e: Exception) {
        Log.e("OFFLINE_REPO", "Error during deleteApiary: ${e.message}", e)
        return false
    }
}
