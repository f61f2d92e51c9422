/*
 * Shows one reorganisation operation as a card. It works out which pending pair hives can still be
 * offered, builds remembered callbacks that forward to the view model, and passes both to
 * ReorgOperationCard.
 */
package com.norsavia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.norsavia.data.ReorgOperationEntity
import com.norsavia.ui.components.ReorgOperationCard
import com.norsavia.viewmodel.ApiaryViewModel

/** One reorganisation operation in the hive list's "РЕОРГ" view. */
@Composable
fun ReorgOperationItem(
    op: ReorgOperationEntity,
    pendingPairHiveNums: List<Int>,
    viewModel: ApiaryViewModel,
) {
    // Source hive ids that do not parse as integers are dropped, so ["3", "x", "5"] gives {3, 5}.
    val pairedHiveNums: Set<Int> =
        op.sourceHiveIds.mapNotNull { it.toIntOrNull() }.toSet()
    // Offer only pending pair hives that are not already sources of this operation
    val availablePairHiveNums = pendingPairHiveNums.filter { it !in pairedHiveNums }
    // Keyed on viewModel, each callback keeps the same instance across recompositions until the
    // view model changes.
    val onApprove = remember(viewModel) { { id: String ->
        viewModel.approveReorgOperation(id)
    } }
    val onDelete = remember(viewModel) { { id: String ->
        viewModel.deleteReorgOperation(id)
    } }
    val onPickSource = remember(viewModel) { { operationId: String, hiveId: String ->
        viewModel.selectReorgQueen(operationId, hiveId)
    } }
    val onPickQueen = remember(viewModel) { { operationId: String, pairNum: Int ->
        viewModel.assignReorgPair(operationId, pairNum)
    } }
    ReorgOperationCard(op, onApprove, onDelete, onPickSource, onPickQueen, availablePairHiveNums)
}
