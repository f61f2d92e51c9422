/*
 * Builds parts of a Compose settings screen: an update-available card, a plan status banner, and
 * the click handler and label for a diagnostics button. The update card reads a shared
 * MutableState holding the version-check response, and its button passes the download URL to
 * InAppUpdater. The plan banner only shows the state its caller chose and sends its button to one
 * of two callbacks. Diagnostics share a running flag: onDiagnosticsClick sets it and launches
 * runDiagnostics on the given scope, and diagnosticsButtonContent reads the same flag to choose
 * between a spinner and a label.
 */
package com.norsavia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.network.VersionCheckResponse
import com.norsavia.utils.InAppUpdater
import kotlinx.coroutines.launch

/**
 * Callers must show this only while state.value is non-null, because every read here uses !! and a
 * null value throws NullPointerException during composition or on click.
 */
@Composable
internal fun UpdateAvailableContent(
    context: Context,
    state: MutableState<VersionCheckResponse?>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            text = "🚀 Доступно обновление v${state.value!!.latestVersionName}!",
            color = Color(0xFF2E7D32),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        // Notes appear only when present and not blank, so an empty or whitespace-only string adds
        // neither the text nor its 4 dp spacer.
        state.value!!.releaseNotes?.let { notes ->
            if (notes.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = notes,
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The click lambda reads state.value when tapped, not when composed, so the URL passed is
        // whatever response the state holds at that moment.
        Button(
            onClick = {
                InAppUpdater.downloadAndInstallApk(context, state.value!!.downloadUrl)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2E7D32),
            ),
        ) {
            Icon(Icons.Default.Download, null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("СКАЧАТЬ И ОБНОВИТЬ", fontWeight = FontWeight.Bold)
        }
    }
}

// ------------------------------------------------------------------------
// СЕКЦИЯ: ТАРИФЫ (VIP и Подписка ЮKassa)
// ------------------------------------------------------------------------

@Composable
internal fun PlanOption(
    isVip: Boolean,
    onVip: () -> Unit,
    onOther: () -> Unit,
) {
    // 1. Верхняя информационная плашка статуса тарифа
    Row(
        modifier = Modifier
            .background(
                if (isVip) Color(0xFFFFD700).copy(alpha = 0.12f)
                else AppColors.primary.copy(alpha = 0.08f)
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "👑",
            fontSize = 32.sp,
        )
        Spacer(modifier = Modifier.width(14.dp))
        // Weight 1f gives the text column all leftover row width, keeping the action button at its
        // natural size on the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (isVip) "VIP-АККАУНТ АКТИВЕН" else "ТАРИФЫ И ПОДПИСКА",
                color = if (isVip) Color(0xFFD97706) else AppColors.primary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = if (isVip) "Бессрочный доступ · Безлимит ульев · Маточоводство"
                else "VIP-доступ, оплата ЮKassa и промокоды",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // 2. Кнопка действия с кликом
        Button(
            onClick = { onPlanClick(isVip, onVip, onOther) },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isVip) Color(0xFFD97706) else AppColors.primary,
            ),
            shape = RoundedCornerShape(cornerSmall),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                if (isVip) "УПРАВЛЯТЬ ПОДПИСКОЙ / ОТМЕНИТЬ" else "ПРИОБРЕСТИ ТАРИФ",
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * With isVip true only onVip runs, with false only onOther, so each click fires exactly one
 * callback.
 */
private fun onPlanClick(isVip: Boolean, onVip: () -> Unit, onOther: () -> Unit) {
    if (isVip) onVip() else onOther()
}

fun onDiagnosticsClick(
    scope: kotlinx.coroutines.CoroutineScope,
    runningState: MutableState<Boolean>,
    context: android.content.Context,
    resultState: MutableState<List<com.norsavia.telemetry.DiagnosticItem>?>
) {
    // The flag is set synchronously before the launch, so the button can switch to the spinner on
    // the next recomposition even before the coroutine starts. runDiagnostics receives this same
    // running state along with the result state.
    setFlag(runningState, true)
    scope.launch {
        runDiagnostics(context, resultState, runningState)
    }
}


/**
 * Shows a 20 dp white spinner while the running flag is true and the launch label otherwise. It
 * must be given the same MutableState that was passed to onDiagnosticsClick to reflect a running
 * check.
 */
@Composable
fun RowScope.diagnosticsButtonContent(runningState: MutableState<Boolean>) {
    if (flagValue(runningState))
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    else
        Text("🧪 ЗАПУСТИТЬ ДИАГНОСТИКУ", style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black)
}
