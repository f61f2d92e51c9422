package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun InspectionNumberText() {
    // Ends with "№" and no number, so the caller must place the hive number right after this text.
    Text("Улей №")
}

@Composable
fun BackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

@Composable
fun RowScope.TextButtonLabel() {
    // This is a RowScope extension, so it can only be called inside a Row-based content slot such
    // as a button's.
    Text(
        "УДАЛИТЬ ЗАПИСЬ",
        color = Color.Red,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun DescriptionText() {
    Text("Транскрипция")
}

@Composable
fun AllInspectionsText() {
    Text("Все осмотры")
}

@Composable
fun BackIconButton() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

@Composable
fun SearchPlaceholderText() {
    Text("Поиск по номеру улья или тексту...")
}

@Composable
fun SearchIcon() {
    // contentDescription is null so screen readers skip this icon as decorative; the search
    // field's placeholder carries the meaning.
    Icon(Icons.Default.Search, contentDescription = null)
}

@Composable
fun ClearIcon() {
    Icon(Icons.Default.Clear, contentDescription = "Очистить")
}
