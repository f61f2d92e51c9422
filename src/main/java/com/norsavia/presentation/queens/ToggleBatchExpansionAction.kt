/*
 * Builds a click handler that collapses the batch when it is expanded, and otherwise makes it the
 * expanded one.
 */
package com.norsavia.presentation.queens

import androidx.compose.runtime.MutableState
import com.norsavia.data.QueenBatchEntity

private fun ToggleBatchExpansionAction(isExpanded: Boolean, batch: QueenBatchEntity, expandedBatchId: MutableState<String?>): () -> Unit = {
    expandedBatchId.value = if (isExpanded) null else batch.id
}
