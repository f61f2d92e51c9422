package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

fun onDiagnosticsClick(
    scope: kotlinx.coroutines.CoroutineScope,
    runningState: MutableState<Boolean>,
    context: android.content.Context,
    resultState: MutableState<List<com.norsavia.telemetry.DiagnosticItem>?>
) {
    // Set before launching, so the button shows the spinner on the next recomposition rather than
    // after the coroutine starts.
    setFlag(runningState, true)
    scope.launch {
        // Nothing here clears the running flag; it is passed along with the result state.
        runDiagnostics(context, resultState, runningState)
    }
}


@Composable
fun RowScope.diagnosticsButtonContent(runningState: MutableState<Boolean>) {
    // The label is swapped for a small spinner while the flag is true.
    if (flagValue(runningState))
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    else
        Text("🧪 ЗАПУСТИТЬ ДИАГНОСТИКУ", style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black)
}
