package com.norsavia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PickApiaryTitle() {
    // FontWeight.Black overrides the weight of titleMedium while keeping its size.
    Text(
        text = "ВЫБОР МЕСТА ПАСЕКИ",
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun LocationPickerBackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

@Composable
fun ConfirmLocationText() {
    Text("СОХРАНИТЬ МЕСТОПОЛОЖЕНИЕ")
}

@Composable
fun CheckIcon() {
    // contentDescription is null because the confirm button's text already states the action.
    Icon(Icons.Default.Check, contentDescription = null)
}

@Composable
fun TapMapHint() {
    // The 12 dp padding is applied inside the text's own modifier, so callers add no outer
    // spacing.
    Text(
        "Нажмите на карту, чтобы отметить пасеку",
        modifier = Modifier.padding(12.dp),
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.labelSmall
    )
}
