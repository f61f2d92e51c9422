/*
 * Shows one hive, found by id in the view model's hive list, with its status, queen, latest
 * inspection and inspection history, and lets the user share an export or seat a queen from the
 * bank. The hive's number, not its id, is the key for the three per-hive flows taken from the view
 * model, and each flow is remembered per number so recomposition keeps the same subscription.
 * While no hive matches the id, the title is blank, the share action and body are left out, and
 * the flows are asked for number -1. A local flag drives the queen picker dialog: the bank button
 * sets it, and picking a queen, dismissing or cancelling clears it.
 */
package com.norsavia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.gson.Gson
import com.norsavia.data.Dictionary
import com.norsavia.ui.components.HiveExporter
import com.norsavia.viewmodel.ApiaryViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiveDetailsScreen(
    hiveId: String,
    viewModel: ApiaryViewModel,
    onBack: () -> Unit,
    onQueenClick: (String) -> Unit
) {
    val hives by viewModel.hives.collectAsState()
    val hive = hives.find { it.id == hiveId }
    // -1 stands in only while the hive is missing, so the flow lookups below still get a key; the
    // body is not drawn in that case.
    val hiveNumber = hive?.hiveNumber ?: -1
    // Keyed remember means the getter runs again only when the hive number changes; without it
    // each recomposition would build a new flow and collectAsState would resubscribe. Until the
    // first emission the queen is null, so the "absent" branch shows.
    val queen by remember(hiveNumber) { viewModel.getQueenByHiveNumber(hiveNumber) }.collectAsState(initial = null)
    val latest by remember(hiveNumber) { viewModel.getLatestInspectionForHive(hiveNumber) }.collectAsState(initial = null)
    // Starts as an empty list, so the history header reads (0) until the flow first emits.
    val history by remember(hiveNumber) { viewModel.getInspectionHistoryForHive(hiveNumber) }.collectAsState(initial = emptyList())
    val bankedQueens by viewModel.bankedQueens.collectAsState()
    // Plain remember: the dialog flag survives recomposition but not recreation of the activity.
    var pickQueen by remember { mutableStateOf(false) }
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (hive != null) "Улей №${hive.hiveNumber}" else "", fontWeight = FontWeight.Black) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                actions = {
                    if (hive != null) IconButton(onClick = { HiveExporter.exportAndShare(context, hive, queen, history) }) {
                        Icon(Icons.Default.Share, contentDescription = "Экспорт", tint = AppColors.textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        if (hive == null) return@Scaffold
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                // Matching is case-insensitive through uppercase(); for example "Yellow" becomes
                // "YELLOW" and shows "Внимание" in the warning colour, and any unknown value is
                // shown as stored, in the muted colour.
                val (statusText, statusColor) = when (hive.status.uppercase()) {
                    "GREEN" -> "Хорошее" to AppColors.success
                    "AMBER", "YELLOW" -> "Внимание" to AppColors.warning
                    "RED" -> "Критическое" to AppColors.error
                    else -> hive.status to AppColors.textMuted
                }
                Text("Состояние: $statusText", color = statusColor, fontWeight = FontWeight.Bold)
                Text("Последний осмотр: ${Dictionary.formatRussianDate(hive.lastInspectionDate)}", color = AppColors.textSecondary)
            }
            item {
                SectionTitle { Text("Матка") }
                val q = queen
                if (q != null) {
                    // The whole card is the tap target and hands the queen's id to onQueenClick.
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable { onQueenClick(q.id) },
                        shape = RoundedCornerShape(cornerSmall),
                        color = AppColors.surface,
                        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.3f))
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("♛ ${Dictionary.translateValue(q.breed)} ${q.year}", color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                            Text(Dictionary.translateValue(q.status), color = AppColors.textSecondary)
                        }
                    }
                } else {
                    Text("Матка отсутствует", color = AppColors.error)
                    // The button appears only when the bank has queens, so the picker never opens
                    // empty from here.
                    if (bankedQueens.isNotEmpty()) {
                        Button(
                            onClick = { pickQueen = true },
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                        ) { Text("Подсадить матку из банка") }
                    }
                }
            }
            item {
                SectionTitle { Text("Последний осмотр") }
                val l = latest
                if (l != null) InspectionCard(l) { } else Text("Нет записей", color = AppColors.textMuted)
            }
            item { SectionTitle { Text("История осмотров (${history.size})") } }
            // Keying rows by record id keeps each row's remembered parse attached to its own
            // inspection when the history list changes order.
            items(history, key = { it.id }) { item ->
                // Planned tasks are read from the JSON the view model writes; unreadable JSON shows none.
                val planned: List<PlannedTask> = remember(item.plannedTasksJson) {
                    // The token's type tells Gson to build a list of PlannedTask, and orEmpty also
                    // turns a null parse result into no tasks.
                    runCatching { Gson().fromJson<List<PlannedTask>>(item.plannedTasksJson, HiveHistoryPlannedTasksToken().type) }
                        .getOrNull().orEmpty()
                }
                Column {
                    InspectionCard(item) { }
                    // The date is appended after a dash only when it is present and not blank, so
                    // a task with a blank date prints as just "📅" plus its text.
                    planned.forEach { task ->
                        Text("📅 ${task.text}" + (task.date?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""),
                            color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(start = 12.dp, top = 2.dp))
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold, so the dialog overlays the whole screen.
    if (pickQueen) {
        AlertDialog(
            onDismissRequest = { pickQueen = false },
            title = { Text("Матки в банке") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    bankedQueens.forEach { q ->
                        Text(
                            "♛ ${Dictionary.translateValue(q.breed)} ${q.year} ${q.line}".trim(),
                            color = AppColors.textPrimary,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The queen is attached by hive number, matching how the flows
                                // above look the hive up, and the dialog closes right after the
                                // call.
                                viewModel.attachQueenToHive(q.id, hiveNumber)
                                pickQueen = false
                            }.padding(8.dp)
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickQueen = false }) { Text("Отмена") } }
        )
    }
}
