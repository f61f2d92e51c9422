/*
 * Builds the Compose screens for hive inspections: a searchable list of inspection cards, and a
 * detail screen for one inspection with edit and delete dialogs. The list screen keeps the search
 * text in remembered state and filters the incoming list again on every recomposition. The detail
 * screen derives planned tasks and non-zero frame counts from the model it is given. It draws each
 * section only when that section has content, and it reports edits and deletion through callbacks,
 * so the caller owns the data. Small label and icon composables hold the fixed strings, and
 * SectionTitle and ObservationLine format the headings and the "label: value" lines.
 */
package com.norsavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.google.gson.Gson
import com.norsavia.data.Dictionary

/**
 * Each of these small composables wraps one fixed label or icon, so the screens below reuse the
 * same text and content descriptions.
 */
@Composable
fun InspectionNumberText() {
    Text("Улей №")
}

@Composable
fun BackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

/**
 * Declared on RowScope, so it can only be called inside row content, such as the TextButton
 * content at the bottom of the detail screen.
 */
@Composable
fun RowScope.DeleteRecordLabel() {
    Text(
        "УДАЛИТЬ ЗАПИСЬ",
        color = Color.Red,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun TranscriptionLabel() {
    Text("Транскрипция")
}

@Composable
fun AllInspectionsText() {
    Text("Все осмотры")
}

@Composable
fun AllInspectionsBackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

@Composable
fun SearchPlaceholderText() {
    Text("Поиск по номеру улья или тексту...")
}

@Composable
fun SearchIcon() {
    // With a null content description, accessibility services skip this icon.
    Icon(Icons.Default.Search, contentDescription = null)
}

@Composable
fun ClearIcon() {
    Icon(Icons.Default.Clear, contentDescription = "Очистить")
}

/** Карточка осмотра в списках: улей, дата, начало транскрипции и счётчики записей. */
@Composable
fun InspectionCard(model: InspectionUiModel, onClick: () -> Unit) {
    // The whole card is the click target; onClick gets no arguments, so the caller's lambda must
    // already know which inspection it belongs to.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(cornerMedium),
        color = AppColors.surface,
        shadowElevation = 4.dp
    ) {
        Column(Modifier.padding(16.dp)) {
            // SpaceBetween puts the hive number at the left edge and the date and time at the
            // right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Улей №${model.hiveNumber}", color = AppColors.textPrimary, fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleMedium)
                Text("${model.date} ${model.time}", color = AppColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            // A blank transcription (empty or whitespace only) skips both the quote and its
            // spacer, so such cards show only the header and counters.
            if (model.transcription.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // Long transcriptions are cut to two lines here; the detail screen shows the full
                // text.
                Text("«${model.transcription}»", color = AppColors.textSecondary, maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "Наблюдений: ${model.observationsCount} • Выполнено: ${model.completedTasksCount} • Запланировано: ${model.plannedTasksCount}",
                color = AppColors.textMuted, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllInspectionsListScreen(
    inspections: List<InspectionUiModel>,
    onBack: () -> Unit,
    onInspectionClick: (String) -> Unit
) {
    // Because this uses remember rather than rememberSaveable, the query is kept across
    // recompositions but not across a configuration change.
    var query by remember { mutableStateOf("") }
    // The query matches the hive number or, ignoring case, the transcription text.
    val filtered = inspections.filter {
        // Example: the query " 12 " is trimmed to "12", so hives 12, 112 and 120 all match by
        // substring, as does any transcription containing "12". A blank query keeps every item.
        query.isBlank() || it.hiveNumber.toString().contains(query.trim()) ||
            it.transcription.contains(query.trim(), ignoreCase = true)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AllInspectionsText() },
                navigationIcon = { IconButton(onClick = onBack) { AllInspectionsBackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                placeholder = { SearchPlaceholderText() },
                leadingIcon = { SearchIcon() },
                trailingIcon = {
                    if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { ClearIcon() }
                },
                singleLine = true
            )
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // Keying items by id keeps each row's state with its inspection as filtering
                // removes rows; the ids in filtered must be unique, because LazyColumn rejects
                // duplicate keys.
                items(filtered.size, key = { filtered[it].id }) { index -> InspectionItemContent(filtered, index, onInspectionClick) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InspectionDetailScreen(
    selectedHive: InspectionUiModel,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    onDelete: () -> Unit,
    onUpdateMetric: (String, Int, String) -> Unit
) {
    // These two flags decide whether the edit dialog and the delete dialog, drawn after the
    // Scaffold, are shown.
    var editing by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    // Planned tasks come as the JSON the view model writes; unreadable JSON shows none.
    val plannedTasks: List<PlannedTask> = remember(selectedHive.plannedTasksJson) {
        // Keying remember on the JSON string means parsing runs again only when that string
        // changes, not on every recomposition.
        runCatching { Gson().fromJson<List<PlannedTask>>(selectedHive.plannedTasksJson, InspectionPlannedTasksToken().type) }
            .getOrNull().orEmpty()
    }
    // Pairs each frame label with its count in a fixed order and drops counts of zero or less. For
    // example, eggsCount 0 and honeyCount 3 leave just "Мёд: 3".
    val frames = listOf(
        "Засев" to selectedHive.eggsCount, "Открытый расплод" to selectedHive.larvaeCount,
        "Печатный расплод" to selectedHive.cappedCount, "Перга" to selectedHive.beebreadCount,
        "Мёд" to selectedHive.honeyCount, "Вощина" to selectedHive.foundationCount, "Сушь" to selectedHive.drawnCount
    ).filter { it.second > 0 }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Row { InspectionNumberText(); Text("${selectedHive.hiveNumber}") } },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                actions = {
                    IconButton(onClick = { editing = true }) {
                        Icon(Icons.Default.Edit, contentDescription = "Изменить", tint = AppColors.textSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("${selectedHive.date} ${selectedHive.time}", color = AppColors.textSecondary)
            SectionTitle { TranscriptionLabel() }
            // An empty or whitespace-only transcription is shown as a dash, so the section never
            // appears empty.
            Text(selectedHive.transcription.ifBlank { "—" }, color = AppColors.textPrimary)
            if (selectedHive.obsMap.isNotEmpty()) {
                SectionTitle { Text("Наблюдения") }
                selectedHive.obsMap.forEach { (key, value) ->
                    // Values that hold a JSON object are shown field by field.
                    val nested = parseObservations(value)
                    // When parseObservations returns nothing, the raw value is shown under the
                    // translated key. Otherwise each nested field is looked up under a dotted key;
                    // for example, key "queen" with field "seen" is translated as "queen.seen".
                    if (nested.isEmpty()) ObservationLine(Dictionary.translateKey(key), value)
                    else nested.forEach { (k, v) -> ObservationLine(Dictionary.translateKey("$key.$k"), v) }
                }
            }
            if (frames.isNotEmpty()) {
                SectionTitle { Text("Рамки") }
                frames.forEach { (label, count) -> ObservationLine(label, count.toString()) }
            }
            if (selectedHive.completedTasks.isNotEmpty()) {
                SectionTitle { Text("Выполнено") }
                selectedHive.completedTasks.forEach { Text("✅ $it", color = AppColors.textPrimary) }
            }
            if (plannedTasks.isNotEmpty()) {
                SectionTitle { Text("Запланировано") }
                plannedTasks.forEach { task ->
                    Text("📅 ${task.text}" + (task.date?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""), color = AppColors.textPrimary)
                }
            }
            Spacer(Modifier.height(16.dp))
            // This button only opens the confirmation dialog; onDelete runs from that dialog's
            // confirm button.
            TextButton(onClick = { askDelete = true }, modifier = Modifier.fillMaxWidth()) { DeleteRecordLabel() }
        }
    }

    if (editing) {
        // The number field is the hive number and the text the transcription: what
        // onUpdateMetric hands on to the view model's updateInspection(id, hiveNumber, transcription).
        var numberText by remember { mutableStateOf(selectedHive.hiveNumber.toString()) }
        var text by remember { mutableStateOf(selectedHive.transcription) }
        // Save is enabled only while numberText parses as an Int. An empty field, or a digit
        // string beyond Int range such as "9999999999", disables it, and this is why the confirm
        // handler can call toInt safely. On save, onUpdateMetric runs first, then the dialog
        // closes and onConfirm is called.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("Изменить запись") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = numberText,
                        onValueChange = { numberText = it.filter(Char::isDigit) },
                        label = { Text("Номер улья") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    OutlinedTextField(value = text, onValueChange = { text = it }, label = { TranscriptionLabel() })
                }
            },
            confirmButton = {
                TextButton(
                    enabled = numberText.toIntOrNull() != null,
                    onClick = {
                        onUpdateMetric(selectedHive.id, numberText.toInt(), text)
                        editing = false
                        onConfirm()
                    }
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("Отмена") } }
        )
    }

    // Confirming clears the flag and then calls onDelete; dismissing or cancelling only clears the
    // flag and leaves the record as it is.
    if (askDelete) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            title = { Text("Удалить запись?") },
            text = { Text("Осмотр улья №${selectedHive.hiveNumber} будет удалён.") },
            confirmButton = {
                TextButton(onClick = { askDelete = false; onDelete() }) { Text("Удалить", color = Color.Red) }
            },
            dismissButton = { TextButton(onClick = { askDelete = false }) { Text("Отмена") } }
        )
    }
}

/**
 * Draws an 8dp spacer and then provides the primary colour and a bold titleSmall style as
 * defaults. A plain Text passed as content picks these up without its own styling arguments.
 * Inside the detail column's spacedBy(8.dp), this spacer adds to that gap.
 */
@Composable
internal fun SectionTitle(content: @Composable () -> Unit) {
    Spacer(Modifier.height(8.dp))
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.material3.LocalContentColor provides AppColors.primary,
        androidx.compose.material3.LocalTextStyle provides MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
        content = content
    )
}

@Composable
private fun ObservationLine(label: String, value: String) {
    // The match ignores case, so "TRUE" and "True" both become "Да"; any other value goes through
    // Dictionary.translateValue.
    val shown = when (value.lowercase()) { "true" -> "Да"; "false" -> "Нет"; else -> Dictionary.translateValue(value) }
    Text("$label: $shown", color = AppColors.textPrimary)
}
