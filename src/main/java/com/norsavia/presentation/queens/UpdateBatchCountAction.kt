/*
 * Builds a callback that saves a new accepted count for a batch.
 */
package com.norsavia.presentation.queens

import androidx.compose.runtime.State
import com.norsavia.data.QueenBatchEntity
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The captured batch is copied, so its other fields keep the values they had when this lambda was
 * built.
 */
fun UpdateBatchCountAction(scope: CoroutineScope, batch: QueenBatchEntity, offlineRepository: OfflineRepository, apiaryId: State<String>): (Int) -> Unit = { newCount ->
    scope.launch { offlineRepository.updateQueenBatch(apiaryId.value, batch.copy(acceptedCount = newCount)) }
}
