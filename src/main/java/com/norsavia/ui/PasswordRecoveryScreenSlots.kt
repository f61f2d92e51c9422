/*
 * Supplies ready-made composable slot lambdas for a password recovery screen: small labels for the
 * email, code and new-password fields, a fixed sample email value, a leading icon for each field
 * and the text for a back-to-login button. Each value is an independent lambda that a caller
 * invokes where a slot is expected. They share no state and need no call order, and every icon is
 * tinted with AppColors.primary.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("unused")
private object PasswordRecoveryScreenSlots {
    val emailFieldLabel = @Composable {
        Text("Ваш Email", style = MaterialTheme.typography.labelSmall)
    }

    val emailFieldValue = @Composable {
        Text("beekeeper@example.com")
    }

    /**
     * Passing null as the content description marks the icon as decorative, so accessibility
     * services skip it.
     */
    val emailFieldIcon = @Composable {
        Icon(
            Icons.Default.Email,
            null,
            tint = AppColors.primary
        )
    }

    val codeFieldLabel = @Composable {
        Text("Код из письма", style = MaterialTheme.typography.labelSmall)
    }

    val codeFieldIcon = @Composable {
        Icon(
            Icons.Default.VpnKey,
            null,
            tint = AppColors.primary
        )
    }

    val newPasswordFieldLabel = @Composable {
        Text("Новый пароль", style = MaterialTheme.typography.labelSmall)
    }

    val newPasswordFieldIcon = @Composable {
        Icon(
            Icons.Default.Lock,
            null,
            tint = AppColors.primary
        )
    }

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons, which run
     * their content inside a Row.
     */
    val backToLoginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "НАЗАД КО ВХОДУ",
            color = AppColors.textMuted,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
