package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.AppDatabase
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "ApiaryViewModel"
    private val db = AppDatabase.getDatabase(application)
    private val inspectionDao = db.inspectionDao()
    private val api = AppApi.service

    // Singleton repository
    val offlineRepository = OfflineRepository.getInstance(application)

    fun deleteInspection(id: String, onSuccess: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Add to pending deletions for offline-first approach
            val context = getApplication<Application>().applicationContext
            // Queued before the server call, so the deletion survives a failed response or an
            // exception and stays pending until a successful response removes it.
            com.norsavia.sync.PendingDeletionManager.addDeletion(
                context = context,
                deletion = com.norsavia.sync.PendingDeletion(
                    entityId = id,
                    entityType = "INSPECTION",
                    apiaryId = getApiaryId()
                )
            )

            try {
                // Delete from server
                val response = api.deleteInspection(getApiaryId(), id)
                if (response.isSuccessful) {
                    Log.d(TAG, "Successfully deleted inspection $id from server")
                    // Remove from pending deletions
                    com.norsavia.sync.PendingDeletionManager.removeDeletion(
                        context = context,
                        entityId = id,
                        entityType = "INSPECTION"
                    )
                } else {
                    Log.e(TAG, "Failed to delete inspection $id from server: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting inspection $id from server, offline deletion queued", e)
            }
            
            // Delete from local database
            inspectionDao.deleteInspection(id)
            
            // Runs whether or not the server accepted the delete, because the local row is removed
            // either way and the server side stays queued.
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        }
    }

    fun updateInspection(id: String, hiveNumber: Int, transcription: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // An unknown id ends silently, so the repository is never called.
            val inspection = inspectionDao.getInspectionByIdOnce(id) ?: return@launch
            val updated = inspection.copy(
                hiveNumber = hiveNumber,
                transcription = transcription,
                updatedAt = System.currentTimeMillis()
            )
            // The local row is written before the repository gets the change.
            inspectionDao.updateInspection(updated)
            Log.i(TAG, "✓ Inspection $id updated locally (protected)")
            
            // Pass the update on to the repository
            offlineRepository.updateInspection(getApiaryId(), id, hiveNumber, transcription)
        }
    }

    fun toggleQueenBatchTaskCompletion(batchId: String, offset: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val batch = db.queenBatchDao().getBatchByIdOnce(batchId) ?: return@launch
            // Null or empty completedSteps gives an empty list, and the filter drops blank pieces
            // from "" or stray commas.
            val completed = batch.completedSteps?.split(",")
                ?.filter { it.isNotEmpty() }
                ?.toMutableList() ?: mutableListOf()
            
            val offsetStr = offset.toString()
            // Toggles membership. "1,3" with offset 3 becomes "1", and with offset 5 becomes
            // "1,3,5". Clearing every step stores "" rather than null.
            if (completed.contains(offsetStr)) {
                completed.remove(offsetStr)
            } else {
                completed.add(offsetStr)
            }
            
            val updated = batch.copy(completedSteps = completed.joinToString(","))
            
            // Use repository to handle update and sync
            offlineRepository.updateQueenBatch(getApiaryId(), updated)
        }
    }


}
