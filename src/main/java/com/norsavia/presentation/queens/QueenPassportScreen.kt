package com.norsavia.presentation.queens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norsavia.data.Dictionary
import com.norsavia.data.QueenEntity
import com.norsavia.ui.AppColors

private val passportBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

/**
 * These action buttons set only the weight and leave the colour to the enclosing button, so each
 * button's own colours decide how the text looks.
 */
private val moveToHiveButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "🏠 ПОСАДИТЬ В УЛЕЙ",
        fontWeight = FontWeight.Black,
    )
}

private val sendToBankButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "📦 ОТПРАВИТЬ В БАНК",
        fontWeight = FontWeight.Black,
    )
}

/**
 * The eliminate wording includes the parenthetical so the irreversible action is explicit in the
 * label itself.
 */
private val eliminateButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "⚔️ ВЫБРАКОВАТЬ (УБИТЬ)",
        fontWeight = FontWeight.Black,
    )
}

private val passportBreedLabel: @Composable () -> Unit = {
    Text("Порода")
}

/**
 * Shares the "Очистить" description with the batch screen's clear icons, so screen readers
 * announce them the same way.
 */
private val passportClearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Очистить")
}

private val passportLineLabel: @Composable () -> Unit = {
    Text("Линия")
}

private val passportBirthYearLabel: @Composable () -> Unit = {
    Text("Год рождения")
}

private val passportNotesLabel: @Composable () -> Unit = {
    Text("Заметки")
}

/**
 * Plain "-" and "+" text serve as stepper symbols at 18 sp instead of Remove/Add icons.
 */
private val minusLabel: @Composable () -> Unit = {
    Text("-", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

private val plusLabel: @Composable () -> Unit = {
    Text("+", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * One queen's passport: her data (editable in edit mode), her hive's last inspection, and the
 * actions that place her into an empty hive, send her to the bank or cull her.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueenPassportScreen(queenId: String, viewModel: QueensViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    val emptyHives by viewModel.emptyHives.collectAsState()
    var showHivePicker by remember { mutableStateOf(false) }

    LaunchedEffect(queenId) { viewModel.loadQueenPassportData(queenId) }
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) {
            Toast.makeText(context, "Готово", Toast.LENGTH_SHORT).show()
            viewModel.resetSuccessState()
        }
    }

    val queen = state.queen
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Паспорт матки", color = AppColors.textPrimary, fontWeight = FontWeight.Black) },
                navigationIcon = { IconButton(onClick = onBack, content = passportBackIcon) },
                actions = {
                    if (queen != null) {
                        IconButton(onClick = { viewModel.toggleEditMode() }) {
                            Icon(if (state.isEditing) Icons.Default.Close else Icons.Default.Edit, "Редактировать")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface),
            )
        },
        containerColor = AppColors.background,
    ) { padding ->
        if (queen == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (state.isLoading) CircularProgressIndicator(color = AppColors.primary)
                else Text(state.errorMessage ?: "Матка не найдена", color = AppColors.textMuted)
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (state.isEditing) {
                QueenEditForm(queen) { viewModel.updateQueen(it); viewModel.toggleEditMode() }
            } else {
                PassportRow("Статус", Dictionary.queenStatuses[queen.status] ?: queen.status)
                PassportRow("Улей", queen.hiveNumber?.let { "№$it" } ?: "—")
                PassportRow("Порода", Dictionary.translateValue(queen.breed))
                PassportRow("Линия", queen.line.ifBlank { "—" })
                PassportRow("Год рождения", queen.year.toString())
                PassportRow("Метка", Dictionary.queenColors[queen.markColor] ?: queen.markColor)
                if (queen.notes.isNotBlank()) PassportRow("Заметки", queen.notes)
                state.inspection?.let { PassportRow("Последний осмотр", Dictionary.formatRussianDate(it.date)) }
            }
            state.errorMessage?.let { Text(it, color = AppColors.error) }
            Button(
                onClick = { showHivePicker = true },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.success),
                content = moveToHiveButtonContent,
            )
            Button(
                onClick = { viewModel.moveQueenToBank(queen.id) },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.info),
                content = sendToBankButtonContent,
            )
            Button(
                onClick = { viewModel.killQueen(queen.id) },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.error),
                content = eliminateButtonContent,
            )
        }
    }

    if (showHivePicker && queen != null) {
        AlertDialog(
            onDismissRequest = { showHivePicker = false },
            title = { Text("Выберите улей без матки") },
            text = {
                Column {
                    if (emptyHives.isEmpty()) Text("Нет ульев без матки", color = AppColors.textMuted)
                    emptyHives.forEach { hive ->
                        TextButton(onClick = {
                            viewModel.attachQueenToHive(queen.id, hive.hiveNumber)
                            showHivePicker = false
                        }) { Text("Улей №${hive.hiveNumber}") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showHivePicker = false }) { Text("ОТМЕНА") } },
        )
    }
}

@Composable
private fun PassportRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = AppColors.textSecondary, modifier = Modifier.weight(1f))
        Text(value, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
    }
}

/** Breed, line, year (with the −/+ steppers) and notes; "СОХРАНИТЬ" hands the edited queen on. */
@Composable
private fun QueenEditForm(queen: QueenEntity, onSave: (QueenEntity) -> Unit) {
    var breed by remember(queen.id) { mutableStateOf(queen.breed) }
    var line by remember(queen.id) { mutableStateOf(queen.line) }
    var year by remember(queen.id) { mutableIntStateOf(queen.year) }
    var notes by remember(queen.id) { mutableStateOf(queen.notes) }

    OutlinedTextField(
        value = breed,
        onValueChange = { breed = it },
        label = passportBreedLabel,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = { IconButton(onClick = { breed = "" }, content = passportClearIcon) },
    )
    OutlinedTextField(
        value = line,
        onValueChange = { line = it },
        label = passportLineLabel,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { year-- }) { minusLabel() }
        OutlinedTextField(
            value = year.toString(),
            onValueChange = { v -> v.toIntOrNull()?.let { year = it } },
            label = passportBirthYearLabel,
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        OutlinedButton(onClick = { year++ }) { plusLabel() }
    }
    OutlinedTextField(
        value = notes,
        onValueChange = { notes = it },
        label = passportNotesLabel,
        modifier = Modifier.fillMaxWidth(),
    )
    Button(
        onClick = { onSave(queen.copy(breed = breed.trim(), line = line.trim(), year = year, notes = notes)) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
    ) { Text("СОХРАНИТЬ", fontWeight = FontWeight.Black) }
}
