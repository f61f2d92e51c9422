/*
 * Renders one queen batch row in a lazy list by wrapping BatchCard with callbacks built from the
 * given scope and repository. Expansion is shared through expandedBatchId, so at most one batch id
 * is expanded at a time. Edits and deletion launch repository calls in coroutineScope, and each
 * edit writes a copy of the batch taken from items[index].
 */
package com.norsavia.presentation.queens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.norsavia.data.QueenBatchEntity
import com.norsavia.repository.OfflineRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.BatchListItem(
    index: Int,
    items: List<QueenBatchEntity>,
    coroutineScope: CoroutineScope,
    offlineRepository: OfflineRepository,
    context: Context,
    apiaryId: State<String>,
    expandedBatchId: MutableState<String?>,
) {
    // Throws IndexOutOfBoundsException if index lies outside items, so the caller must pass a
    // valid position.
    val batch = items[index]
    val isExpanded = expandedBatchId.value == batch.id
    // The lambda is keyed on isExpanded so it always sees the current state; a stale capture would
    // keep writing the same value. If expandedBatchId is "b1", tapping card "b1" clears it, while
    // tapping card "b2" stores "b2" and collapses "b1".
    val toggleExpand: () -> Unit = remember(isExpanded, batch) {
        { expandedBatchId.value = if (isExpanded) null else batch.id }
    }
    // This only removes the batch through the repository and leaves expandedBatchId unchanged,
    // even when it holds this batch's id.
    val delete: () -> Unit = remember(coroutineScope, offlineRepository, context, apiaryId, batch) {
        {
            coroutineScope.launch {
                offlineRepository.deleteQueenBatch(context, apiaryId.value, batch.id)
            }
        }
    }
    // Keyed on batch because each update copies the captured entity, and a stale copy would write
    // back outdated fields; apiaryId.value is read when the coroutine runs.
    val statusChange: (String) -> Unit = remember(coroutineScope, batch, offlineRepository, apiaryId) {
        { status ->
            coroutineScope.launch {
                offlineRepository.updateQueenBatch(
                    apiaryId = apiaryId.value,
                    batch = batch.copy(stage = status),
                )
            }
        }
    }
    // The edited text replaces completedSteps on the copy.
    val notesChange: (String) -> Unit = remember(coroutineScope, batch, offlineRepository, apiaryId) {
        { notes ->
            coroutineScope.launch {
                offlineRepository.updateQueenBatch(
                    apiaryId = apiaryId.value,
                    batch = batch.copy(completedSteps = notes),
                )
            }
        }
    }
    val onBreedChange: (String) -> Unit = remember(coroutineScope, batch, offlineRepository, apiaryId) {
        { breed ->
            coroutineScope.launch {
                offlineRepository.updateQueenBatch(
                    apiaryId = apiaryId.value,
                    batch = batch.copy(breed = breed),
                )
            }
        }
    }
    // Count and starter-hive edits use action objects that are built from the same inputs and
    // remember keys.
    val countChange = remember(coroutineScope, batch, offlineRepository, apiaryId) {
        UpdateBatchCountAction(coroutineScope, batch, offlineRepository, apiaryId)
    }
    val starterHiveChange = remember(coroutineScope, batch, offlineRepository, apiaryId) {
        UpdateBatchHiveAction(coroutineScope, batch, offlineRepository, apiaryId)
    }
    BatchCard(
        batch = batch,
        isExpanded = isExpanded,
        onToggleExpand = toggleExpand,
        onDelete = delete,
        onStatusChange = statusChange,
        onNotesChange = notesChange,
        onBreedChange = onBreedChange,
        onCountChange = countChange,
        onStarterHiveChange = starterHiveChange,
    )
}
