/*
 * Defines fixed composable fragments for the partner dashboard: icons, titles, dialog labels and
 * button contents. Each is held as a top-level lambda rather than a function, so it can be passed
 * straight into a slot parameter. The plain lambdas fit title or label slots. The RowScope ones
 * fit slots that expect row content, such as a Material Button's content.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Назад",
        tint = AppColors.textPrimary
    )
}

internal val withdrawDialogTitle: @Composable () -> Unit = {
    Text(text = "Запрос вывода средств", fontWeight = FontWeight.Bold)
}

internal val withdrawAmountLabel: @Composable () -> Unit = {
    Text(text = "Сумма вывода (₽)")
}

internal val withdrawDestinationLabel: @Composable () -> Unit = {
    Text(text = "Номер карты или СБП (телефон + банк)")
}

internal val dashboardTitle: @Composable () -> Unit = {
    Text(
        text = "Кабинет Амбассадора",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Padding sits on the Text itself, so the badge keeps its 10 by 4 dp inner spacing wherever a
 * caller wraps it or draws a background behind it.
 */
internal val vipPartnerBadge: @Composable () -> Unit = {
    Text(
        text = "VIP-ПАРТНЕР",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = AppColors.primary,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Text colour is hard-coded black rather than taken from AppColors, so readability depends on the
 * container colour of the button that hosts it.
 */
internal val requestWithdrawButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "ЗАПРОСИТЬ ВЫВОД ДЕНЕГ",
        color = Color.Black,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Black
    )
}

/**
 * The icon has a null content description, so accessibility services read only the adjacent text;
 * the 8 dp Spacer separates icon and text inside the row.
 */
internal val copyLinkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Share, contentDescription = null, tint = Color.Black)
    Spacer(modifier = Modifier.width(8.dp))
    Text("СКОПИРОВАТЬ ССЫЛКУ", color = Color.Black, fontWeight = FontWeight.Black)
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена", color = AppColors.textMuted)
}
