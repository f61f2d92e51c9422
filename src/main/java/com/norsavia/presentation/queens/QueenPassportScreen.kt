package com.norsavia.presentation.queens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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
