/*
 * Sends the user's feedback text with device details to the backend and reports the outcome in a
 * toast.
 */
package com.norsavia.ui

import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.norsavia.network.FeedbackSubmitRequest
import com.norsavia.network.NetworkClient

private suspend fun sendFeedback(
    userEmail: String?,
    context: Context,
    feedbackText: MutableState<String>,
    isSendingFeedback: MutableState<Boolean>
) {
    try {
        val log = FeedbackSubmitRequest(
            userEmail = userEmail,
            message = feedbackText.value,
            deviceInfo = "Android ${Build.VERSION.RELEASE}, Model: ${Build.MODEL}"
        )
        val response = NetworkClient.api.sendFeedback(log)
        if (response.isSuccessful) {
            // The text is cleared only on success, so a failed send keeps the draft for another
            // try.
            feedbackText.value = ""
            Toast.makeText(context, "Спасибо! Ваш отзыв отправлен разработчикам.", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "Ошибка отправки [${response.code()}]", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Сбой соединения: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success, an HTTP error and an exception alike, so the sending flag always
        // resets.
        isSendingFeedback.value = false
    }
}
