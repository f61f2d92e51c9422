package com.norsavia.repository

import android.content.Context
import android.util.Log
import com.norsavia.sync.PendingDeletion
import com.norsavia.sync.PendingDeletionManager

internal suspend fun OfflineRepository.deleteQueenBatchRemote(context: Context, batchId: String, apiaryId: String): Boolean {
    // Queued before deleting, so a failed or thrown server call leaves the deletion pending for
    // retry.
    PendingDeletionManager.addDeletion(context, PendingDeletion(batchId, "BATCH", apiaryId))
    return try {
        queenBatchDao.deleteBatchById(batchId) // Delete locally before the server call
        val response = api.deleteQueenBatch(apiaryId, batchId)
        if (response.isSuccessful) {
            PendingDeletionManager.removeDeletion(context, batchId, "BATCH")
        }
        // False on any non-success status; the local row is already removed either way.
        response.isSuccessful
    } catch (e: Exception) {
        Log.e("OFFLINE_REPO", "Error deleting queen batch on server", e)
        false
    }
}
