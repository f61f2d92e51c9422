package com.norsavia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import kotlinx.coroutines.CoroutineScope

// Diagnostics section of the settings screen: a header, a check button and,
// once a check has produced results, the list of diagnostic items.
@Composable
private fun DiagnosticsSection(
    scope: CoroutineScope,
    context: Context,
    diagRunning: MutableState<Boolean>,
    diagItems: MutableState<List<DiagnosticItem>?>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("\uD83E\uDDEA ДИАГНОСТИКА СИСТЕМЫ", style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black, color = AppColors.primary,
            modifier = Modifier.padding(bottom = 8.dp))
        Text("Проверка связи с сервером SSL, микрофона и состояния памяти",
            style = MaterialTheme.typography.bodySmall,
            color = AppColors.textSecondary,
            modifier = Modifier.padding(bottom = 12.dp))

        Button(
            onClick  = { runDiagnostics(scope, diagRunning, context, diagItems) },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled  = !diagRunning.value,
            shape    = RoundedCornerShape(cornerSmall),
            colors   = ButtonDefaults.buttonColors(containerColor = AppColors.info)
        ) { buttonLabel(diagRunning) }

        // A null list means no check has produced results yet, so neither the spacer nor the list
        // is drawn. An empty list still draws the spacer and an empty column.
        diagItems.value?.let { items ->
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (item.isOk) AppColors.success.copy(alpha = 0.1f)
                                else AppColors.error.copy(alpha = 0.1f),
                                RoundedCornerShape(8.dp)
                            )
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (item.isOk) "✅" else "❌", fontSize = 16.sp)
                        Spacer(Modifier.width(10.dp))
                        // Weight 1f gives the text column the width left after the icon and
                        // spacer, so long titles and messages wrap inside the row.
                        Column(Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                            Text(item.message, style = MaterialTheme.typography.bodySmall,
                                color = if (item.isOk) AppColors.success else AppColors.error)
                        }
                    }
                }
            }
        }
    }
}
