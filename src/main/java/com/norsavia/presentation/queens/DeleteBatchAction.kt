package com.norsavia.presentation.queens

import android.content.Context
import androidx.compose.runtime.State
import com.norsavia.data.QueenBatchEntity
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The apiary id is read from its state when the coroutine runs.
private fun DeleteBatchAction(scope: CoroutineScope, offlineRepository: OfflineRepository, context: Context, batch: QueenBatchEntity, apiaryId: State<String>): () -> Unit = {
    scope.launch { offlineRepository.deleteQueenBatch(context, apiaryId.value, batch.id) }
}
