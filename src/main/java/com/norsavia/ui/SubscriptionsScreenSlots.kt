/*
 * Supplies composable slot lambdas for a subscriptions screen: a styled title, a back arrow icon,
 * a check-circle success icon, an example-code hint and the text for an apply button. Each value
 * is an independent lambda invoked wherever a slot is expected, with no shared state and no call
 * order. Colours come from AppColors, except the button text, which is plain black.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("unused")
internal object SubscriptionsScreenSlots {
    val screenTitle = @Composable {
        Text(
            "Тарифы и Подписка",
            color = AppColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Unlike the decorative icons, this one has a content description, so screen readers announce
     * it as "Назад".
     */
    val backIcon = @Composable {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Назад",
            tint = AppColors.textPrimary
        )
    }

    /**
     * Padding of 10.dp on every side enlarges the icon's measured size by 20.dp on each axis.
     */
    val successIcon = @Composable {
        Icon(
            Icons.Default.CheckCircle,
            null,
            modifier = Modifier.padding(10.dp),
            tint = AppColors.success
        )
    }

    val vipExampleText = @Composable {
        Text("например: VIP1000", style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Setting Color.Black explicitly overrides the content colour that the enclosing button would
     * otherwise provide to the text.
     */
    val subscribeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "ПРИМЕНИТЬ",
            color = Color.Black,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
