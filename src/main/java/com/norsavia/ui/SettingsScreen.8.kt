package com.norsavia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Part of the settings screen: the feedback and support block, with a
 * text field, the email and Telegram links, and the send button.
 */
@Composable
internal fun settingsContent(
    handler: UriHandler,
    context: Context,
    scope: CoroutineScope,
    state: MutableState<String>,
    s: String
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "💬 ОБРАТНАЯ СВЯЗЬ И ПОДДЕРЖКА",
            style = MaterialTheme.typography.labelSmall,
            color = AppColors.Primary,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // The field reads and writes only through the shared state, so the send action sees what
        // was typed.
        OutlinedTextField(
            value = currentEmail(state),
            onValueChange = { onEmailChanged(state, it) },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            placeholder = settingsFieldPlaceholder(),
            shape = RoundedCornerShape(cornerSmall),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AppColors.Primary,
                unfocusedBorderColor = AppColors.CardBorder,
                focusedContainerColor = AppColors.Background,
                unfocusedContainerColor = AppColors.Background
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Order matters: clip comes before clickable and background so the ripple and the tint
        // stay inside the rounded corners, and padding comes last so the whole row, padding
        // included, takes the tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerSmall))
                .clickable(onClick = remember(handler) { { openEmailLink(handler) } })
                .background(AppColors.Primary.copy(alpha = 0.05f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Null content description because the text beside it already labels the row.
            Icon(Icons.Default.Email, null, modifier = Modifier.size(20.dp), tint = AppColors.Primary)
            Spacer(modifier = Modifier.width(12.dp))
            Text("Написать письмо", color = AppColors.Primary, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerSmall))
                .clickable(onClick = remember(handler) { { openTelegramLink(handler) } })
                .background(AppColors.Info.copy(alpha = 0.05f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Send, null, modifier = Modifier.size(20.dp), tint = AppColors.Info)
            Spacer(modifier = Modifier.width(12.dp))
            Text("Telegram-канал", color = AppColors.Info, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Remembered here rather than passed in, so the flag survives recomposition but starts
        // again as false whenever this block re-enters composition. While it is true the button
        // below is disabled, which blocks a second send during one in progress.
        val isSending = remember { mutableStateOf(false) }

        // The click lambda is rebuilt only when context or scope changes; other arguments are
        // captured when it is created.
        Button(
            onClick = remember(context, scope) { { onSendClick(context, scope, state, isSending, s) } },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !isSending(isSending),
            shape = RoundedCornerShape(cornerSmall),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.Primary)
        ) {
            // The button's content switches with the same flag that disables it.
            sendButtonContent(isSending)
        }
    }
}
