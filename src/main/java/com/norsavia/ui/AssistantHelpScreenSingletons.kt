/*
 * Holds the fixed content of the voice-control help screen: a title, a back icon and two padded
 * tutorial button labels. Top-level wrappers give screen code ordinary composable calls. Title and
 * icon are invoked with currentComposer and 0, and the labels get the caller's RowScope.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("UNCHECKED_CAST")
internal object AssistantHelpScreenSingletons {
    /**
     * No colour is set, so the title follows the content colour of where it is drawn.
     */
    internal val title: Function2<Composer, Int, Unit> = composableLambdaInstance(-73114253, false) @Composable {
        Text(
            text = "УПРАВЛЕНИЕ ГОЛОСОМ",
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleLarge
        )
    } as Function2<Composer, Int, Unit>

    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-2032659724, false) @Composable {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад",
            tint = AppColors.textPrimary
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The 8 dp padding wraps the text inside the row and adds to any padding of its container.
     */
    internal val restartTutorialLabel: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Text(
            text = "ПРОЙТИ ОБУЧЕНИЕ ЗАНОВО",
            modifier = Modifier.padding(8.dp),
            fontWeight = FontWeight.Bold
        )
    }

    internal val reorgTutorialLabel: @Composable (RowScope) -> Unit = @Composable { _: RowScope ->
        Text(
            text = "ПРОЙТИ ОБУЧЕНИЕ ПО РЕОРГАНИЗАЦИИ",
            modifier = Modifier.padding(8.dp),
            fontWeight = FontWeight.Bold
        )
    }
}

// The labels AssistantHelpScreen calls, each drawing its lambda above.
@Composable internal fun AssistantHelpTitle() = AssistantHelpScreenSingletons.title(currentComposer, 0)
/**
 * Invokes the stored Function2 by hand, giving it the current composer and 0 for the changed
 * flags.
 */
@Composable internal fun AssistantHelpBackIcon() = AssistantHelpScreenSingletons.backIcon(currentComposer, 0)
/**
 * Draws restartTutorialLabel, passing its own RowScope receiver as the only argument.
 */
@Composable internal fun RowScope.AssistantHelpStarterLabel() = AssistantHelpScreenSingletons.restartTutorialLabel(this)
/**
 * Same pattern for reorgTutorialLabel.
 */
@Composable internal fun RowScope.AssistantHelpReorgLabel() = AssistantHelpScreenSingletons.reorgTutorialLabel(this)
