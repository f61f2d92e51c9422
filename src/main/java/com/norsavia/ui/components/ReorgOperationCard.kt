/*
 * Renders hive reorganization operations (merges and splits) as cards, in two layouts.
 * ReorgOperationCard reports every user choice through caller-supplied callbacks keyed by the
 * operation id. ReorgWorksListCard calls the view model directly to delete, approve or carry out
 * an operation. Both turn stored hive ids into display numbers with extractHiveNumber and draw
 * them with HiveChip. The raw status and type strings ("DRAFT", "APPROVED", "PENDING_PAIR",
 * "MERGE") decide which layout branch and which action buttons appear.
 */
package com.norsavia.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norsavia.data.ReorgOperationEntity
import com.norsavia.ui.AppColors
import com.norsavia.viewmodel.ApiaryViewModel

/**
 * Builds the card as a title row, a body and an actions row, each chosen by operation.status and
 * operation.type. onPickSource and onPickQueen are optional, so with the defaults of null the
 * chips that call them react to clicks but do nothing. hiveNumbers is only read in the
 * PENDING_PAIR branch.
 */
@Composable
fun ReorgOperationCard(
    operation: ReorgOperationEntity,
    onApprove: (String) -> Unit,
    onDelete: (String) -> Unit,
    onPickSource: ((String, String) -> Unit)? = null,
    onPickQueen: ((String, Int) -> Unit)? = null,
    hiveNumbers: List<Int> = emptyList()
) {
    // Computed once because it decides the title, the whole body branch and, together with the
    // status checks below, the actions row.
    val isPendingPair = operation.status == "PENDING_PAIR"

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = AppColors.surface,
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Title and status badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // PENDING_PAIR takes priority over the type. Otherwise only "MERGE" gets the merge
                // label, and every other type, including unknown ones, is labelled as a split.
                Text(
                    text = if (isPendingPair) "На объединение"
                    else if (operation.type == "MERGE") "Объединение" else "Разделение",
                    color = if (isPendingPair) AppColors.warning else AppColors.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                // The badge background and its text colour follow the same mapping: APPROVED uses
                // success, DRAFT uses warning, and anything else, PENDING_PAIR included, uses
                // info. The text falls back to the raw status string, so an unexpected status
                // still shows up.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = when (operation.status) {
                        "APPROVED" -> AppColors.success.copy(alpha = 0.2f)
                        "DRAFT" -> AppColors.warning.copy(alpha = 0.2f)
                        else -> AppColors.info.copy(alpha = 0.2f)
                    }
                ) {
                    Text(
                        text = when (operation.status) {
                            "APPROVED" -> "УТВЕРЖДЕНО"
                            "DRAFT" -> "ПЛАН"
                            "PENDING_PAIR" -> "ЖДЁТ ПАРУ"
                            else -> operation.status
                        },
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = when (operation.status) {
                            "APPROVED" -> AppColors.success
                            "DRAFT" -> AppColors.warning
                            else -> AppColors.info
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Logic of operation
            if (isPendingPair) {
                // Pending pair: show source hive and pick a neighbor
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the first source id is shown. An empty sourceHiveIds list gives "?", so
                    // the chip reads "№?" and the card does not fail.
                    val sourceNum = operation.sourceHiveIds.firstOrNull()?.let { extractHiveNumber(it) } ?: "?"
                    HiveChip(sourceNum)
                    Text(
                        text = "+",
                        color = AppColors.textMuted,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = "?",
                        color = AppColors.warning,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Выберите улей для объединения:",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                // freeNumbers drops the source hive's own number. It re-parses the source id
                // through extractHiveNumber; if that yields no integer (for example "hive_x" →
                // "x"), it compares against -1, so nothing is excluded unless hiveNumbers holds
                // -1.
                Spacer(Modifier.height(8.dp))
                // Available hive numbers, excluding the source hive
                val freeNumbers = hiveNumbers.filter { it != (operation.sourceHiveIds.firstOrNull()?.let { s -> extractHiveNumber(s).toIntOrNull() } ?: -1) }.sorted()
                // The sorted numbers are laid out five per row. For example, 12 free hives give
                // rows of 5, 5 and 2, each row followed by a 4dp gap.
                if (freeNumbers.isNotEmpty()) {
                    // Show as rows of 5
                    freeNumbers.chunked(5).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { num ->
                                Surface(
                                    modifier = Modifier.clickable {
                                        // Passes the operation id together with the picked hive
                                        // number, not a hive id. Turning the number back into a
                                        // hive is left to the callback.
                                        onPickQueen?.invoke(operation.id, num)
                                    },
                                    shape = RoundedCornerShape(8.dp),
                                    color = AppColors.primary.copy(alpha = 0.1f),
                                    border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.3f))
                                ) {
                                    Text(
                                        text = "№$num",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                        color = AppColors.primary,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                } else {
                    // Shown when hiveNumbers is empty or holds only the source hive's number.
                    Text("Нет доступных ульев", color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                // Normal paired display
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sources column
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Each source id becomes one chip in the left column. An empty list leaves
                        // the column blank but keeps the arrow.
                        operation.sourceHiveIds.forEach { id ->
                            val num = extractHiveNumber(id)
                            HiveChip(num)
                            Spacer(Modifier.height(4.dp))
                        }
                    }

                    Icon(
                        Icons.Default.ArrowForward,
                        contentDescription = "to",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        tint = AppColors.textSecondary
                    )

                    // Targets column
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        operation.targetHiveIds.forEach { id ->
                            val num = extractHiveNumber(id)
                            HiveChip(num)
                            Spacer(Modifier.height(4.dp))
                        }
                    }
                }

                // Queen picker for MERGE operations
                if (operation.type == "MERGE") {
                    Spacer(Modifier.height(16.dp))
                    // A non-null survivedQueenHiveId means the choice is made, so the card only
                    // reports which hive's queen stays. While it is null, the card offers one chip
                    // per source hive, and the approve button below stays disabled for merges.
                    val chosenId = operation.survivedQueenHiveId
                    if (chosenId != null) {
                        val chosenNum = extractHiveNumber(chosenId)
                        Text(
                            text = "♛ Матка из улья №$chosenNum",
                            color = AppColors.success,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        Text(
                            text = "⚠️ Выберите, чью матку оставить:",
                            color = AppColors.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Each chip passes the full source id (not the extracted number) to
                            // onPickSource. That keeps the value in the same form as
                            // survivedQueenHiveId.
                            operation.sourceHiveIds.forEach { id ->
                                val num = extractHiveNumber(id)
                                Surface(
                                    modifier = Modifier.clickable { onPickSource?.invoke(operation.id, id) },
                                    shape = RoundedCornerShape(8.dp),
                                    color = AppColors.primary.copy(alpha = 0.1f),
                                    border = BorderStroke(1.5.dp, AppColors.primary)
                                ) {
                                    Text(
                                        text = "♛ №$num",
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                        color = AppColors.primary,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Actions depend on status. DRAFT gets delete and approve, PENDING_PAIR gets delete
            // only, and APPROVED gets a text hint with no buttons. Any other status gets no
            // actions row at all.
            Spacer(Modifier.height(16.dp))

            // Actions
            if (operation.status == "DRAFT") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = { onDelete(operation.id) }) {
                        Spacer(Modifier.width(4.dp))
                        Text("Удалить", color = AppColors.error)
                    }
                    Spacer(Modifier.width(8.dp))
                    // For a merge, approval stays disabled until a surviving queen has been
                    // chosen. For any other type it is always enabled. Example: a MERGE draft with
                    // survivedQueenHiveId == null shows a greyed-out approve button.
                    Button(
                        onClick = { onApprove(operation.id) },
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                        enabled = operation.type != "MERGE" || operation.survivedQueenHiveId != null
                    ) {
                        Spacer(Modifier.width(4.dp))
                        Text("Утвердить")
                    }
                }
            } else if (operation.status == "PENDING_PAIR") {
                // Can only delete pending pairs
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = { onDelete(operation.id) }) {
                        Spacer(Modifier.width(4.dp))
                        Text("Удалить", color = AppColors.error)
                    }
                }
            } else if (operation.status == "APPROVED") {
                // Execution hint
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // An approved operation cannot be carried out from this card; the hint points
                    // to the works screen, where ReorgWorksListCard offers the execute button.
                    Text(
                        "Для выполнения перейдите в Работы",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Numeric ids are normalised through Int, so "007" becomes "7". Otherwise the text after the last
 * underscore is used, so "hive_12" becomes "12". An id with no underscore, such as "abc", comes
 * back whole, because substringAfterLast returns the input when the delimiter is missing.
 */
private fun extractHiveNumber(id: String): String {
    return id.toIntOrNull()?.toString() ?: id.substringAfterLast("_")
}

/**
 * Draws one hive label as "№" plus the given text. It does no parsing of its own, so any string
 * shows as is, including "?" or a non-numeric suffix.
 */
@Composable
fun HiveChip(number: String) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = AppColors.glassBg,
        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.3f))
    ) {
        Text(
            text = "№$number",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * An operation as the works screen lists it: its hives, and the step its status allows — approve a
 * draft, carry out an approved one (the hives change locally and on the server), or delete it.
 */
@Composable
fun ReorgWorksListCard(item: ReorgOperationEntity, viewModel: ApiaryViewModel) {
    // Unlike ReorgOperationCard, this layout has no PENDING_PAIR branch and no queen picker. It
    // always draws sources → targets, and its title shows only the type, while the status appears
    // as muted text.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (item.type == "MERGE") "Объединение" else "Разделение",
                color = AppColors.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = when (item.status) {
                    "APPROVED" -> "УТВЕРЖДЕНО"
                    "DRAFT" -> "ПЛАН"
                    "PENDING_PAIR" -> "ЖДЁТ ПАРУ"
                    else -> item.status
                },
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                item.sourceHiveIds.forEach { HiveChip(extractHiveNumber(it)); Spacer(Modifier.height(4.dp)) }
            }
            Icon(Icons.Default.ArrowForward, contentDescription = "to", tint = AppColors.textSecondary)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                item.targetHiveIds.forEach { HiveChip(extractHiveNumber(it)); Spacer(Modifier.height(4.dp)) }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Delete is offered for every status here, including APPROVED and PENDING_PAIR, and
            // goes straight to the view model by id.
            TextButton(onClick = { viewModel.deleteReorgOperation(item.id) }) {
                Text("Удалить", color = AppColors.error)
            }
            Spacer(Modifier.width(8.dp))
            // Approve appears only for DRAFT and follows the same merge rule as
            // ReorgOperationCard: disabled until survivedQueenHiveId is set. Other statuses
            // besides APPROVED leave only the delete button.
            if (item.status == "DRAFT") {
                Button(
                    onClick = { viewModel.approveReorgOperation(item.id) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                    enabled = item.type != "MERGE" || item.survivedQueenHiveId != null
                ) { Text("Утвердить") }
            } else if (item.status == "APPROVED") {
                // Execute appears only for APPROVED operations and hands the id to
                // viewModel.applyReorgStep, which carries out the change to the hives.
                Button(
                    onClick = { viewModel.applyReorgStep(item.id) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                ) { Text("Выполнить") }
            }
        }
    }
}
