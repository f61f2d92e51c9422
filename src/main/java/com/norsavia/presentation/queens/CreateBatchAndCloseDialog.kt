/*
 * Saves the new batch under the current apiary, then hides the dialog; if createQueenBatch throws,
 * the flag stays set and the dialog remains open.
 */
package com.norsavia.presentation.queens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norsavia.data.QueenBatchEntity
import com.norsavia.repository.OfflineRepository

suspend fun createBatchAndCloseDialog(
    offlineRepository: OfflineRepository,
    newBatch: QueenBatchEntity,
    apiaryId: State<String>,
    showCreateDialog: MutableState<Boolean>,
) {
    offlineRepository.createQueenBatch(apiaryId.value, newBatch)
    showCreateDialog.value = false
}
