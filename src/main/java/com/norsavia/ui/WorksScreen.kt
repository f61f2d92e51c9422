/*
 * Shows the works screen with three tabs driven by the view model's selected tab and date flows:
 * tasks planned for one day, materials needed that day per hive, and reorganization operations.
 * Day tasks come from two sources: the planned-task JSON of inspections, and, in breeder mode
 * only, queen-rearing calendar steps whose graft date plus offset lands on that day. The date
 * travels as dd.MM.yyyy text, and the date picker converts it to and from UTC epoch millis. A
 * confirm dialog marks every shown task done, one view model call per inspection id. Shared labels
 * and slots come from WorksScreenSingletons.
 */
package com.norsavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norsavia.data.Dictionary
import com.norsavia.data.QueenBatchEntity
import com.norsavia.presentation.works.MaterialItemUiModel
import com.norsavia.viewmodel.ApiaryViewModel
import com.norsavia.viewmodel.ApiaryViewModel.WorkGrouping
import com.norsavia.viewmodel.ApiaryViewModel.WorkTab
import org.json.JSONArray
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The selected date and the task dates use this one text form. inspectionTasks matches the two by
 * plain string equality, so a planned task dated in any other form never shows up.
 */
private val dayFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Queen-rearing calendar for a batch: day offset from the graft (D0) and the work of that day.
 * A step's offset is what `completedSteps` records for the batch.
 */
private val queenBatchSteps = listOf(
    0 to "Прививка личинок",
    1 to "Проверить приём личинок",
    5 to "Проверить запечатку маточников",
    10 to "Распределить зрелые маточники",
    12 to "Проверить выход маток",
    24 to "Проверить засев молодых маток"
)

/** Planned tasks of the inspections dated on the given day (dd.MM.yyyy). */
private fun inspectionTasks(inspections: List<InspectionUiModel>, date: String): List<TaskItem> =
    inspections.flatMap { insp ->
        val arr = try { JSONArray(insp.plannedTasksJson) } catch (e: Exception) { JSONArray() }
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("date") == date && it.optString("text").isNotEmpty() }
            .map { t ->
                TaskItem(insp.id, insp.hiveNumber, t.optString("text"), date,
                    t.optBoolean("completed", t.optBoolean("isCompleted")),
                    t.optJSONArray("requiredMaterials")?.toString() ?: "[]")
            }
    }

/** The steps of each batch that fall on the given day, under the ids the view model toggles. */
private fun queenBatchTasks(batches: List<QueenBatchEntity>, date: String): List<TaskItem> {
    // If the selected date can't be parsed, no batch tasks are returned, and nothing is thrown.
    val day = runCatching { LocalDate.parse(date, dayFormat) }.getOrNull() ?: return emptyList()
    // graftingDate is read from its first ten characters, first as ISO yyyy-MM-dd and then as
    // dd.MM.yyyy, so a value that holds a date and a time still parses. A batch whose date fits
    // neither form contributes nothing.
    return batches.flatMap { b ->
        val d0 = runCatching { LocalDate.parse(b.graftingDate.take(10)) }
            .recoverCatching { LocalDate.parse(b.graftingDate.take(10), dayFormat) }.getOrNull()
            ?: return@flatMap emptyList()
        // completedSteps holds step offsets as comma-separated text, and null counts as none done.
        // An offset is matched as exact text, so "5" matches only an entry that is exactly "5".
        val done = b.completedSteps?.split(",").orEmpty()
        // A step is due when the graft date plus its offset equals the day. For example, on graft
        // day + 10 only "Распределить зрелые маточники" is due. The synthetic id
        // queen_batch_<id>_<offset> fills the inspectionId field, and a missing starter hive
        // becomes hive 0.
        queenBatchSteps.filter { d0.plusDays(it.first.toLong()) == day }.map { (offset, text) ->
            TaskItem("queen_batch_${b.id}_$offset", b.starterHiveNumber ?: 0, "${b.name}: $text", date,
                offset.toString() in done, "[]")
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorksScreen(viewModel: ApiaryViewModel, onBack: () -> Unit) {
    // Tab and date belong to the view model: setWorkTab and setWorkDate write them, and these
    // flows feed them back here.
    val tab by viewModel.selectedWorkTab.collectAsState()
    val date by viewModel.selectedWorkDate.collectAsState()
    var showDatePicker by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Работы", color = AppColors.textPrimary, fontWeight = FontWeight.Black) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад", tint = AppColors.textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The indicator is placed by tab.ordinal, while the tabs are laid out in the order of
            // the list below, so the list order must match WorkTab's declaration order.
            TabRow(
                selectedTabIndex = tab.ordinal,
                containerColor = AppColors.surface,
                contentColor = AppColors.primary,
                divider = WorksScreenSingletons.emptyDivider
            ) {
                listOf(WorkTab.WORKS to "Задачи", WorkTab.MATERIALS to "Материалы", WorkTab.REORG to "Реорганизации")
                    .forEach { (t, label) ->
                        Tab(selected = tab == t, onClick = { viewModel.setWorkTab(t) }, text = { Text(label) })
                    }
            }
            // The reorganization tab has no date row, because its list does not depend on the
            // selected day.
            if (tab != WorkTab.REORG) {
                Row(
                    Modifier.fillMaxWidth().clickable { showDatePicker = true }.padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.DateRange, contentDescription = "Выбрать дату", tint = AppColors.primary)
                    Spacer(Modifier.width(8.dp))
                    Text(date, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                }
            }
            when (tab) {
                WorkTab.WORKS -> WorksTasksTab(viewModel, date)
                WorkTab.MATERIALS -> WorksMaterialsTab(viewModel)
                WorkTab.REORG -> {
                    val ops by viewModel.reorgOperations.collectAsState()
                    // The empty message sits above an empty list. The LazyColumn is still composed
                    // with no items.
                    if (ops.isEmpty()) WorksEmptyText("Нет реорганизаций")
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Rows are keyed by operation id, so ids must be unique: Compose rejects
                        // duplicate keys in one lazy list.
                        items(ops.size, key = { ops[it].id }) { index -> ReorgWorksListItem(index, ops, viewModel) }
                    }
                }
            }
        }
    }

    if (showDatePicker) {
        // The picker opens on the selected date as UTC-midnight millis. If the text doesn't parse,
        // it opens with no selection.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = runCatching {
                LocalDate.parse(date, dayFormat).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull()
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Millis are turned back into a date in UTC, the same zone used to build
                        // them, so the day does not shift by one for users outside UTC. With no
                        // selection, confirm only closes the dialog.
                        viewModel.setWorkDate(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().format(dayFormat))
                    }
                    showDatePicker = false
                }, content = WorksScreenSingletons.okLabel)
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }, content = WorksScreenSingletons.cancelLabel)
            }
        ) { DatePicker(state = state) }
    }
}

@Composable
private fun WorksEmptyText(text: String) {
    Text(text, Modifier.padding(24.dp), color = AppColors.textMuted, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun WorksTasksTab(viewModel: ApiaryViewModel, date: String) {
    val inspections by viewModel.worksState.collectAsState()
    val tasksGrouped by viewModel.tasksGroupedState.collectAsState()
    val grouping by viewModel.selectedGrouping.collectAsState()
    val breederMode by viewModel.isBreederMode.collectAsState()
    val batches by viewModel.allQueenBatches.collectAsState()
    var confirmAll by remember { mutableStateOf(false) }

    // Both task lists are rebuilt from the flows on every recomposition. Nothing here caches them.
    val tasks = inspectionTasks(inspections, date)
    val batchTasks = if (breederMode) queenBatchTasks(batches, date) else emptyList()
    val all = tasks + batchTasks
    // By hive: inspection and batch tasks are grouped by hive number in ascending order, so batch
    // tasks with no starter hive collect under "Улей №0".
    val groups: List<Pair<String, List<TaskItem>>> = if (grouping == WorkGrouping.BY_HIVE) {
        all.groupBy { it.hiveNumber }.toSortedMap().map { (hive, list) -> "Улей №$hive" to list }
    } else {
        // By task: titles come from tasksGrouped, with the text translated and the hives joined.
        // For example, text X on hives [3, 7] gives "<translated X> · №3, №7". The rows under a
        // title are the inspection tasks with exactly that untranslated text. Each batch task is
        // then appended as its own one-row group.
        tasksGrouped.map { (text, hives) ->
            "${Dictionary.translateValue(text)} · №${hives.joinToString(", №")}" to tasks.filter { it.text == text }
        } + batchTasks.map { it.text to listOf(it) }
    }

    Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = grouping == WorkGrouping.BY_HIVE, onClick = { viewModel.setGrouping(WorkGrouping.BY_HIVE) },
            label = WorksScreenSingletons.byHivesLabel)
        FilterChip(selected = grouping == WorkGrouping.BY_TASK, onClick = { viewModel.setGrouping(WorkGrouping.BY_TASK) },
            label = WorksScreenSingletons.byTasksLabel)
    }
    // The early return comes after the grouping chips, so the user can still switch grouping on an
    // empty day.
    if (all.isEmpty()) {
        WorksEmptyText("Нет задач на этот день")
        return
    }
    // The mark-all button appears only while at least one task is not yet completed.
    if (all.any { !it.completed }) {
        Button(
            onClick = { confirmAll = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
            content = WorksScreenSingletons.markAllDoneContent
        )
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
        item(content = WorksScreenSingletons.todayTasksHeader)
        groups.forEach { (title, list) ->
            item {
                Text(title, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = AppColors.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            // The key joins inspectionId and raw text, so that pair must be unique across the
            // whole list. Completed tasks are drawn at half opacity.
            items(list, key = { "${it.inspectionId}_${it.text}" }) { task ->
                WorksScreenTaskRow(task, if (task.completed) 0.5f else 1f, viewModel, Dictionary.translateValue(task.text))
            }
        }
    }

    // Confirm groups the tasks captured at this composition by inspection id and calls
    // markAllTasksCompleted once per id with its texts. Batch tasks go through under their
    // queen_batch_ ids. Tasks that are already completed are included as well.
    if (confirmAll) {
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            title = { Text("Отметить все задачи?") },
            text = { Text("Все задачи на $date будут отмечены как выполненные.") },
            confirmButton = {
                Button(onClick = {
                    all.groupBy { it.inspectionId }.forEach { (id, list) -> viewModel.markAllTasksCompleted(id, list.map { it.text }) }
                    confirmAll = false
                }, colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                    content = WorksScreenSingletons.confirmCompletionLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmAll = false }, content = WorksScreenSingletons.cancelLabel)
            },
            containerColor = AppColors.surface
        )
    }
}

@Composable
private fun WorksMaterialsTab(viewModel: ApiaryViewModel) {
    val byHive by viewModel.materialsByHiveForDate.collectAsState()
    // Whole amounts drop the decimal part and others keep it: 2.0 gives "2" and 2.5 gives "2.5". A
    // null amount or unit becomes empty text, and a hive key that is not a number becomes hive 0.
    val materials = byHive.flatMap { (hive, list) ->
        list.map { m ->
            MaterialItemUiModel(m.name, m.amount?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: "",
                m.unit ?: "", hive.toIntOrNull() ?: 0, "")
        }
    }
    if (materials.isEmpty()) {
        WorksEmptyText("Нет материалов на этот день")
        return
    }
    LazyColumn(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp)) {
        // groupBy keeps the hives in first-appearance order. Unlike the by-hive task view, these
        // groups are not sorted.
        materials.groupBy { it.hiveNumber }.forEach { (hive, list) ->
            item {
                Text("Улей №$hive", Modifier.padding(vertical = 8.dp), color = AppColors.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            // trimEnd drops the trailing space left by an empty unit. When both amount and unit
            // are empty, the line ends right after "name:".
            items(list) { m ->
                Text("• ${m.name}: ${m.amount} ${m.unit}".trimEnd(), color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
