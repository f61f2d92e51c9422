package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.InspectionDao
import com.norsavia.repository.OfflineRepository
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApiaryViewModel(
    application: Application,
    private val offlineRepository: OfflineRepository,
    private val inspectionDao: InspectionDao
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ApiaryViewModel"
    }


    // ── Inspection CRUD ─────────────────────────────────────────────────────────

    fun toggleTaskCompletion(inspectionId: String, taskText: String) {
        // Queen batch task ids look like "queen_batch_<batchId>_<offset>"
        if (inspectionId.startsWith("queen_batch_")) {
            val withoutPrefix = inspectionId.removePrefix("queen_batch_")
            // Split at the last underscore so batch ids may contain underscores:
            // "queen_batch_a_b_3" gives batch "a_b", offset 3.
            val lastUnderscore = withoutPrefix.lastIndexOf('_')
            if (lastUnderscore != -1) {
                val batchId = withoutPrefix.substring(0, lastUnderscore)
                // A non-numeric offset drops the toggle silently.
                val offset = withoutPrefix.substring(lastUnderscore + 1).toIntOrNull() ?: return
                toggleQueenBatchTaskCompletion(batchId, offset)
            }
            // Queen batch ids never fall through to the inspection lookup, even when malformed.
            return
        }
        // Normal inspection flow
        viewModelScope.launch(Dispatchers.IO) {
            val insp = inspectionDao.getInspectionByIdOnce(inspectionId) ?: return@launch
            try {
                val gson = Gson()
                val token = object : com.google.gson.reflect.TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
                val tasks: MutableList<MutableMap<String, Any?>> =
                    gson.fromJson(insp.plannedTasks, token) ?: mutableListOf()

                var changed = false
                tasks.forEach { task ->
                    val text = task["text"]?.toString() ?: task["name"]?.toString() ?: ""
                    // Every case-insensitive match flips, not just the first.
                    if (text.equals(taskText, ignoreCase = true)) {
                        // "completed" wins over "isCompleted"; both keys are then written so
                        // readers of either agree.
                        val currentlyCompleted = (task["completed"] as? Boolean) ?: (task["isCompleted"] as? Boolean) ?: false
                        task["completed"] = !currentlyCompleted
                        task["isCompleted"] = !currentlyCompleted
                        changed = true
                    }
                }
                // No match means no local write and no sync.
                if (!changed) return@launch

                val updatedJson = gson.toJson(tasks)
                val updated = insp.copy(plannedTasks = updatedJson, updatedAt = System.currentTimeMillis())
                inspectionDao.updateInspection(updated)
                Log.i(TAG, "✓ Task '$taskText' toggled in inspection $inspectionId")

                // The remote update follows the local write; failures are only logged.
                offlineRepository.updateInspection(
                    getApiaryId(),
                    inspectionId,
                    insp.hiveNumber,
                    insp.transcription ?: "",
                    updatedJson
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error toggling task completion", e)
            }
        }
    }

}
