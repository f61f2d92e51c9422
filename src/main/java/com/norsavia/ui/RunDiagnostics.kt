/*
 * Runs the device diagnostics and publishes the resulting items to the caller's state.
 */
package com.norsavia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norsavia.telemetry.DiagnosticItem
import com.norsavia.telemetry.DiagnosticsManager

internal suspend fun runDiagnostics(
    context: Context,
    diagnosticItems: MutableState<List<DiagnosticItem>?>,
    isRunningDiagnostics: MutableState<Boolean>
) {
    diagnosticItems.value = DiagnosticsManager.runDiagnostics(context)
    // Cleared only after the items are stored; if the run throws, this line is skipped and the
    // flag stays set.
    isRunningDiagnostics.value = false
}
