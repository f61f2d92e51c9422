package com.norsavia.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.SettingsButtonLabel(isQr: Boolean) {
    Text(if (isQr) "QR-КОД" else "ОПЛАТИТЬ", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
}

// status holds either the account e-mail or the re-login prompt
@Composable
private fun AccountSection(status: String, context: Context) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("👤 АККАУНТ", modifier = Modifier.padding(bottom = 8.dp), color = AppColors.primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets this row take the leftover width, which keeps the copy button at the
            // far end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Null description, because the label text beside the icon already names the
                // field.
                Icon(
                    Icons.Default.Email, 
                    contentDescription = null, 
                    modifier = Modifier.size(20.dp),
                    tint = if (status == "Перелогиньтесь") AppColors.error else AppColors.textSecondary
                )
                Column {
                    Text("Электронная почта", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Text(
                        status, 
                        color = if (status == "Перелогиньтесь") AppColors.error else AppColors.textPrimary, 
                        fontWeight = FontWeight.Bold, 
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            
            // The copy button appears only when status holds an address, so the re-login prompt
            // can never be copied. The prompt text is matched literally here and in both tints, so
            // changing it in one place breaks the others.
            if (status != "Перелогиньтесь") {
                // Read during composition rather than inside onClick, because a composition
                // local's current value can only be read from composable code.
                val clipboardManager = LocalClipboardManager.current
                IconButton(onClick = { 
                    clipboardManager.setText(AnnotatedString(status))
                    Toast.makeText(context, "Email скопирован", Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Outlined.ContentCopy, "Copy", tint = AppColors.textSecondary)
                }
            }
        }
    }
}

/**
 * Runs exactly one of the two callbacks, never both.
 */
private fun invokeIfTrue(condition: Boolean, onTrue: () -> Unit, onFalse: () -> Unit) {
    if (condition) onTrue() else onFalse()
}
