package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.AppDatabase
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    private val offlineRepository = OfflineRepository.getInstance(application)
    private val db = AppDatabase.getDatabase(application)
    private val inspectionDao = db.inspectionDao()

    fun markAllTasksCompleted(inspectionId: String, taskTexts: List<String>) {
        if (inspectionId.startsWith("queen_batch_")) {
            // Format: "queen_batch_[batchId]_[taskIndex]"
            val content = inspectionId.removePrefix("queen_batch_")
            // Splits at the last underscore so the batch id may itself contain underscores. For
            // example, "queen_batch_a_b_3" gives batch "a_b" and step 3.
            val lastUnderscore = content.lastIndexOf('_')
            if (lastUnderscore != -1) {
                val batchId = content.substring(0, lastUnderscore)
                // A suffix that is not a number gives null, and the call then does nothing.
                val taskIndex = content.substring(lastUnderscore + 1).toIntOrNull()
                if (taskIndex != null) {
                    viewModelScope.launch(Dispatchers.IO) {
                        val batch = db.queenBatchDao().getBatchByIdOnce(batchId) ?: return@launch
                        // completedSteps is a comma-separated list. Empty entries, from "" or a
                        // trailing comma, are dropped.
                        val currentSteps = batch.completedSteps?.split(",")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
                        // A step that is already recorded is not added twice and triggers no
                        // write.
                        if (!currentSteps.contains(taskIndex.toString())) {
                            currentSteps.add(taskIndex.toString())
                            val newSteps = currentSteps.joinToString(",")
                            offlineRepository.updateQueenBatch(getApiaryId(), batch.copy(
                                completedSteps = newSteps
                            ))
                        }
                    }
                }
            }
            // Batch ids return here and are never looked up as inspections.
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            val inspection = inspectionDao.getInspectionByIdOnce(inspectionId) ?: return@launch
            
            try {
                val gson = com.google.gson.Gson()
                val type = object : com.google.gson.reflect.TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
                // A null plannedTasks makes fromJson return null, so the list is empty and nothing
                // is written.
                val tasks: MutableList<MutableMap<String, Any?>> = gson.fromJson(inspection.plannedTasks, type) ?: mutableListOf()
                
                var hasChanges = false
                for (task in tasks) {
                    // Tasks with neither "text" nor "name" match only an empty string in
                    // taskTexts.
                    val taskName = task["text"]?.toString() ?: task["name"]?.toString() ?: ""
                    if (taskTexts.any { it.equals(taskName, ignoreCase = true) }) {
                        task["completed"] = true
                        task["isCompleted"] = true
                        hasChanges = true
                    }
                }
                
                // Nothing is saved and updatedAt stays the same unless at least one task matched.
                if (hasChanges) {
                    val newTasksJson = gson.toJson(tasks)
                    val updatedInspection = inspection.copy(
                        plannedTasks = newTasksJson,
                        updatedAt = System.currentTimeMillis()
                    )
                    inspectionDao.updateInspection(updatedInspection)
                    Log.i("ApiaryViewModel", "✓ All tasks marked completed in inspection ${inspectionId}")
                    
                    offlineRepository.updateInspection(getApiaryId(), inspectionId, inspection.hiveNumber, inspection.transcription ?: "", newTasksJson)
                }
            } catch (e: Exception) {
                // Malformed JSON or a failed write is only logged.
                Log.e("ApiaryViewModel", "Error marking all tasks completed", e)
            }
        }
    }

    // ========== Queens / Inventory ==========

    fun attachQueenToHive(queenId: String, hiveNumber: Int) {
        viewModelScope.launch {
            // ISO date (yyyy-MM-dd) in the device's default time zone.
            val today = java.time.LocalDate.now().toString()
            offlineRepository.updateQueenStatus(getApiaryId(), queenId, "LAYING", hiveNumber, today)
        }
    }

    // ========== Reorganisation ==========

    fun deleteReorgOperation(operationId: String) {
        viewModelScope.launch {
            offlineRepository.deleteReorgOperation(operationId)
        }
    }

    fun approveReorgOperation(operationId: String) {
        viewModelScope.launch {
            offlineRepository.updateReorgOperationStatus(operationId, "APPROVED")
        }
    }
}
