package com.norsavia.repository

import android.util.Log
import com.norsavia.network.InspectionPatchRequest

/**
 * Отправляет на сервер обновлённые данные инспекции.
 */
suspend fun updateInspection(
    hiveNumber: Int,
    transcription: String,
    plannedTasks: String?,
    doneTasks: String?,
    repository: OfflineRepository,
    apiaryId: String,
    inspectionId: String
) {
    // Network and other exceptions are swallowed here, so the caller gets no signal that the
    // server copy is stale.
    try {
        // plannedTasks and doneTasks may be null and are passed on as given.
        val patchReq = InspectionPatchRequest(
            hiveNumber   = hiveNumber,
            transcription = transcription,
            plannedTasks  = plannedTasks,
            doneTasks     = doneTasks
        )
        val response = repository.api.patchInspection(apiaryId, inspectionId, patchReq)
        if (response.isSuccessful) {
            Log.d("OFFLINE_REPO", "✓ Inspection $inspectionId updated on server")
        } else {
            Log.e("OFFLINE_REPO", "✗ Failed to update inspection on server: ${response.code()}")
        }
    } catch (e: Exception) {
        Log.e("OFFLINE_REPO", "Error updating inspection on server", e)
    }
}
