/*
 * Builds a callback that saves a new starter hive number for a batch, and null is accepted.
 */
package com.norsavia.presentation.queens

import androidx.compose.runtime.State
import com.norsavia.data.QueenBatchEntity
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The apiary id is read from its state when the coroutine runs, not when the lambda is built.
 */
fun UpdateBatchHiveAction(scope: CoroutineScope, batch: QueenBatchEntity, offlineRepository: OfflineRepository, apiaryId: State<String>): (Int?) -> Unit = { hive ->
    scope.launch { offlineRepository.updateQueenBatch(apiaryId.value, batch.copy(starterHiveNumber = hive)) }
}
