/*
 * Holds the fixed parts of the apiary passport screen as lambdas kept in one object: a title, a
 * back icon, three button labels and a honey goal field label. Title, icon and goal label are
 * built with composableLambdaInstance and cast to Function2 of Composer and Int, so callers pass a
 * composer and changed flags. The button labels are plain composables taking a RowScope.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Silences the warnings from the unchecked Function2 casts on three of the properties.
 */
@Suppress("UNCHECKED_CAST")
internal object ApiaryPassportScreenSingletons {
    /**
     * Colour and typography come from AppColors and the theme, read each time the lambda composes.
     */
    internal val title: Function2<Composer, Int, Unit> = composableLambdaInstance(-728389285, false) @Composable {
        Text(
            text = "Паспорт Пасеки",
            fontWeight = FontWeight.Bold,
            color = AppColors.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )
    } as Function2<Composer, Int, Unit>

    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-18340516, false) @Composable {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад",
            tint = AppColors.textPrimary
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The RowScope is taken only to match a button content slot and is never used.
     */
    internal val claimRewardLabel: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Text(
            text = "🎁 ПОЛУЧИТЬ НАГРАДУ И СЕРТИФИКАТ",
            fontWeight = FontWeight.Bold,
            color = Color.Black
        )
    }

    internal val saveAndContinueLabel: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Text(
            text = "СОХРАНИТЬ И ПРОДОЛЖИТЬ",
            fontWeight = FontWeight.Bold,
            color = Color.Black
        )
    }

    internal val cancelLabel: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Text(
            text = "Отмена",
            color = AppColors.textMuted
        )
    }

    /**
     * With no style or colour given, Text falls back to the local text style and content colour
     * where it is placed.
     */
    internal val honeyGoalLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-890208327, false) @Composable {
        Text(
            text = "Целевой сбор меда на 2026 год (кг)"
        )
    } as Function2<Composer, Int, Unit>
}
