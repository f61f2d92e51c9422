package com.norsavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.telemetry.DiagnosticItem

// Light-theme option row; highlighted while dark mode is off.
@Composable
private fun LightThemeRow(isDark: MutableState<Boolean>) {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text("☀️", fontSize = 18.sp)
        // Keeps an 8 dp gap between the icon and the label.
        Spacer(modifier = Modifier.width(8.dp))
        // Reading isDark.value inside composition subscribes this row, so the label's color and
        // weight flip together when the flag changes.
        Text("Светлая", color = if (!isDark.value) AppColors.primary else AppColors.textSecondary,
            fontWeight = if (!isDark.value) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium)
    }
}

private fun currentDiagnostics(state: MutableState<List<DiagnosticItem>>): List<DiagnosticItem> = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning the state makes every composable that read it, such as LightThemeRow, recompose.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
