package com.norsavia.repository

import android.util.Log
import com.norsavia.data.QueenEntity
import com.norsavia.network.toDto

/**
 * Синхронизирует обновлённую матку с сервером.
 */
suspend fun syncQueenUpdate(queen: QueenEntity, repository: OfflineRepository, apiaryId: String) {
    // Unlike syncQueenPatch, this leaves the locally modified flag untouched even when the update
    // succeeds.
    try {
        val dto = queen.toDto()
        val response = repository.api.updateQueen(apiaryId, queen.id, dto)
        if (response.isSuccessful) {
            Log.d("OFFLINE_REPO", "Queen ${queen.id} synced successfully")
        } else {
            Log.e("OFFLINE_REPO", "Sync failed for queen ${queen.id}: ${response.code()}")
        }
    } catch (e: Exception) {
        // Errors are only logged and never rethrown.
        Log.e("OFFLINE_REPO", "Error syncing queen ${queen.id}", e)
    }
}
