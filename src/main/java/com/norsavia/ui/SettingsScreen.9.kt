package com.norsavia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.network.SubscriptionStatusResponse
import com.norsavia.network.VersionCheckResponse
import com.norsavia.telemetry.DiagnosticItem
import com.norsavia.viewmodel.ApiaryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setMessage(messageState: MutableState<String>, value: String) { messageState.value = value }
private fun currentSending(sendingState: MutableState<Boolean>): Boolean = sendingState.value
private fun setSending(sendingState: MutableState<Boolean>, value: Boolean) { sendingState.value = value }
private fun setSubscriptionStatus(state: MutableState<SubscriptionStatusResponse?>, value: SubscriptionStatusResponse?) { state.value = value }
private fun setVersionCheck(state: MutableState<VersionCheckResponse?>, value: VersionCheckResponse?) { state.value = value }
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
private fun setDiagnostics(state: MutableState<List<DiagnosticItem>>, value: List<DiagnosticItem>) { state.value = value }

private fun openEmailApp(uriHandler: UriHandler) {
    uriHandler.openUri("mailto:feedback@norsavia.example")
}

private fun openTelegram(uriHandler: UriHandler) {
    uriHandler.openUri("https://t.me/example_helpdesk")
}

private fun sendFeedback(
    context: Context,
    scope: CoroutineScope,
    messageState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    contact: String
) {
    // The trimmed text is both what gets checked and what gets sent; whitespace-only input shows a
    // toast and never touches the sending flag.
    val message = currentMessage(messageState).trim()
    if (message.isBlank()) {
        Toast.makeText(context, "Введите текст сообщения", Toast.LENGTH_SHORT).show()
        return
    }
    // The flag is set before launching, so the label turns into a spinner before the request
    // starts.
    setSending(sendingState, true)
    scope.launch {
        try {
            val response = NetworkClient.api.sendFeedback(FeedbackRequest(message = message, contact = contact))
            // A null body counts as failure, so the message clears only when the server explicitly
            // reports ok.
            if (response.isSuccessful && response.body()?.ok == true) {
                // The text is cleared only on success, so after a failure the user keeps the draft
                // and can retry.
                setMessage(messageState, "")
                Toast.makeText(context, "Сообщение отправлено. Мы ответим человеческой поддержкой.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Не удалось отправить сообщение. Напишите напрямую: feedback@norsavia.example", Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "Нет сети. Напишите напрямую: feedback@norsavia.example", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on success, failure and exception alike, so the spinner never sticks after a
            // send.
            setSending(sendingState, false)
        }
    }
}

@Composable
private fun RowScope.SendButtonLabel(sendingState: MutableState<Boolean>) {
    // While sending, a 20dp spinner replaces the label text.
    if (currentSending(sendingState)) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "ОТПРАВИТЬ ОТЗЫВ В ПОДДЕРЖКУ",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black
        )
    }
}

private fun signOut(context: Context, onSignedOut: () -> Unit) {
    // Both the stored session and the in-memory token are cleared before the callback, so it runs
    // without credentials.
    SessionManager.getInstance(context).clearSession()
    NetworkClient.setToken(null)
    onSignedOut()
}
