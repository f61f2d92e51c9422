/*
 * Holds ready-made composable lambdas for the voice hub screen: row headers, navigation and info
 * icons, dialog titles, button labels and a pulsing loading card. Each one uses fixed Russian text
 * and colors read from AppColors. Each value is built once, when the object is first initialized,
 * so every caller gets the same lambda instance instead of a new one on each recomposition. The
 * receiver type decides where a lambda can be passed. Plain ones fit any composable slot, RowScope
 * ones only fit Row-shaped content such as button bodies, and the LazyItemScope one only fits
 * inside a lazy list item.
 */
package com.norsavia.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps no state besides these vals and reads no screen state, so every lambda draws the same
 * output on each call, apart from the animated alpha in processingItem.
 */
object VoiceHubScreenSingletons {

    @JvmField
    val helpRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal=12.dp, vertical=10.dp),
            verticalAlignment=Alignment.CenterVertically,
            horizontalArrangement=Arrangement.Center,
        ) {
            // Tinted primary, while settingsRow tints its icon textSecondary; apart from glyph and
            // wording, that is the only visual difference between the two rows.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "Помощь",
                modifier = Modifier.size(20.dp),
                tint = AppColors.primary
            )
            // The 8dp gap after a 20dp icon matches settingsRow, so both rows line up when shown
            // together.
            Spacer(Modifier.width(8.dp))
            Text(
                "Инфо и гайды",
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Normal weight and textPrimary, unlike guideText, which is bold and primary-colored, so the
     * guide stands out among referenceText, guideText and tooltipsText.
     */
    @JvmField
    val referenceText: @Composable () -> Unit = {
        Text("Справочник (подробно)", color = AppColors.textPrimary)
    }

    @JvmField
    val guideText: @Composable () -> Unit = {
        Text("Гайд: Вывод маток / прививка", color = AppColors.primary, fontWeight = FontWeight.Bold)
    }

    @JvmField
    val tooltipsText: @Composable () -> Unit = {
        Text("Всплывающие подсказки (Обучение)", color = AppColors.textPrimary)
    }

    @JvmField
    val settingsRow: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal=12.dp, vertical=10.dp),
            verticalAlignment=Alignment.CenterVertically,
            horizontalArrangement=Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "Настройки",
                modifier = Modifier.size(20.dp),
                tint = AppColors.textSecondary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Настройки",
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * previousIcon and nextIcon share size and tint and differ only in glyph and description, so
     * the two arrows look symmetric.
     */
    @JvmField
    val previousIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ChevronLeft,
            contentDescription="Предыдущая пасека",
            modifier=Modifier.size(24.dp),
            tint=AppColors.textSecondary
        )
    }

    /**
     * Drawn at 16dp, smaller than the 24dp chevrons, and tinted primary rather than textSecondary.
     */
    @JvmField
    val addIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription="Создать новую пасеку",
            modifier=Modifier.size(16.dp),
            tint=AppColors.primary
        )
    }

    @JvmField
    val nextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ChevronRight,
            contentDescription="Следующая пасека",
            modifier=Modifier.size(24.dp),
            tint=AppColors.textSecondary
        )
    }

    /**
     * The second positional argument of Icon is contentDescription, so "Инфо" is what screen
     * readers announce.
     */
    @JvmField
    val infoIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Info,
            "Инфо",
            modifier=Modifier.size(24.dp),
            tint=AppColors.primary
        )
    }

    /**
     * Uses no RowScope modifiers such as weight, so the receiver only limits where the lambda can
     * be passed.
     */
    @JvmField
    val seeAllButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "СМОТРЕТЬ ВСЕ",
            style=MaterialTheme.typography.labelSmall,
            fontWeight=FontWeight.Black,
            color=AppColors.primary
        )
    }

    /**
     * Alpha moves linearly from 0.3 to 0.8 over 800 ms and then reverses, so one full pulse takes
     * 1600 ms; at 400 ms it is 0.55. The transition is remembered for as long as the item stays
     * composed and restarts if the item leaves and comes back. Padding comes before height, so the
     * card is 80dp inside 6dp vertical margins, giving a 92dp item. Clip comes before background,
     * so the fill stays inside the rounded corners.
     */
    @JvmField
    val processingItem: @Composable LazyItemScope.() -> Unit = {
        val infiniteTransition = rememberInfiniteTransition(label = "processing_pulse")
        val alpha by infiniteTransition.animateFloat(
            initialValue = 0.3f,
            targetValue = 0.8f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 800, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "alpha"
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .height(80.dp) // Compact height for the loader
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.primary.copy(alpha = alpha)),
            contentAlignment = Alignment.Center
        ) {
            // Only the background fades; the text stays fully opaque white, so the label stays
            // readable at every point of the pulse.
            Text(
                "Обработка записи...",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Sets no color, so it takes the content color around it, unlike the other titles here, which
     * set textPrimary.
     */
    @JvmField
    val warningTitle: @Composable () -> Unit = {
        Text("Внимание", fontWeight=FontWeight.Black)
    }

    /**
     * Error color and Black weight mark the replace action; dismissText is plain textSecondary.
     */
    @JvmField
    val replaceText: @Composable RowScope.() -> Unit = {
        Text("ЗАМЕНИТЬ", color=AppColors.error, fontWeight=FontWeight.Black)
    }

    @JvmField
    val dismissText: @Composable RowScope.() -> Unit = {
        Text("ОТМЕНИТЬ", color=AppColors.textSecondary)
    }

    /**
     * Same color as dismissText but a different word, so the two are not interchangeable.
     */
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("ОТМЕНА", color=AppColors.textSecondary)
    }

    @JvmField
    val relocateText: @Composable RowScope.() -> Unit = {
        Text(
            "ИЗМЕНИТЬ МЕСТОПОЛОЖЕНИЕ",
            fontWeight=FontWeight.Black,
            color=AppColors.primary
        )
    }

    @JvmField
    val freeHandsTitle: @Composable () -> Unit = {
        Text(
            "Функция «Свободные руки»", color=AppColors.textPrimary, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.titleMedium)
    }

    /**
     * The spoken trigger words in this text («старт», «начало», «стоп», «закончили») are shown to
     * the user as instructions. If the words the recognizer listens for change, this text must be
     * changed to match.
     */
    @JvmField
    val freeHandsDescription: @Composable () -> Unit = {
        Text(
            "Позволяет надиктовывать записи без необходимости постоянно нажимать кнопку записи.\n\n• При включении распознавания Vosk: приложение запускает фоновую службу и автоматически ловит голосовые маркеры.\n• Для активации записи скажите «старт» или «начало».\n• Для остановки скажите «стоп» или «закончили».", color=AppColors.textSecondary, style=MaterialTheme.typography.bodyMedium)
    }

    /**
     * White is fixed, so readability depends on the container color that the calling button
     * provides; the same holds for the save, create and upgrade labels.
     */
    @JvmField
    val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Понятно", color=Color.White)
    }

    /**
     * Uses the same styling as createTitle, so the rename and create dialogs look alike.
     */
    @JvmField
    val renameTitle: @Composable () -> Unit = {
        Text("Переименовать пасеку", color=AppColors.textPrimary, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.titleMedium)
    }

    /**
     * Same text as apiaryNameHint, kept as a separate value.
     */
    @JvmField
    val apiaryNameLabel: @Composable () -> Unit = {
        Text("Название пасеки")
    }

    @JvmField
    val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Сохранить", color=Color.White)
    }

    @JvmField
    val cancelRenameLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color=AppColors.textSecondary)
    }

    @JvmField
    val createTitle: @Composable () -> Unit = {
        Text("Создать новую пасеку", color=AppColors.textPrimary, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.titleMedium)
    }

    @JvmField
    val apiaryNameHint: @Composable () -> Unit = {
        Text("Название пасеки")
    }

    /**
     * Shows a sample apiary name rather than a field label.
     */
    @JvmField
    val apiaryNameExample: @Composable () -> Unit = {
        Text("Например, Пасека на опушке")
    }

    @JvmField
    val createButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Создать", color=Color.White)
    }

    /**
     * Identical in text and color to cancelRenameLabel.
     */
    @JvmField
    val cancelCreateLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color=AppColors.textSecondary)
    }

    @JvmField
    val upgradeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("ОБНОВИТЬ СЕЙЧАС", color=Color.White, fontWeight=FontWeight.Bold)
    }

    /**
     * The only label here that uses textMuted.
     */
    @JvmField
    val laterLabel: @Composable RowScope.() -> Unit = {
        Text("ПОЗЖЕ", color=AppColors.textMuted)
    }

    /**
     * Three children laid out left to right: a 16dp refresh icon, a 4dp gap and the text, with
     * icon and text both tinted error. contentDescription is null because the text beside the icon
     * already names the action, so screen readers skip the icon.
     */
    @JvmField
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription=null, modifier=Modifier.size(16.dp), tint=AppColors.error)
        Spacer(Modifier.width(4.dp))
        Text("ПОВТОРИТЬ", color=AppColors.error, fontWeight=FontWeight.Bold, style=MaterialTheme.typography.labelSmall)
    }
}
