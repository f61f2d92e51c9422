package com.norsavia.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned

import com.norsavia.ui.AppColors

/**
 * The default builds a fresh TourController for any reader with no provider above it, so targets
 * registered there are not seen by a controller created elsewhere.
 */
val LocalTourController = compositionLocalOf { TourController() }

@Composable
fun Modifier.tourTarget(key: String): Modifier {
    val controller = LocalTourController.current
    // Remembering the callback per controller and key keeps the same lambda across recompositions;
    // bounds are relative to the parent, not the screen.
    return onGloballyPositioned(remember(controller, key) {
        { coordinates: LayoutCoordinates ->
            controller.registerTarget(key, coordinates.boundsInParent())
        }
    })
}

@Composable
fun CoachMark(
    targetKey: String,
    controller: TourController, 
    onClick: () -> Unit = {},
    overlayColor: Color = AppColors.primary
) {
}

@Composable
private fun CoachMarkCard(
    step: TourStep,
    currentIdx: Int,
    totalSteps: Int,
    accentColor: Color,
    onNext: () -> Unit,
    onSkip: () -> Unit
) {
}

@Composable
fun TargetedTourBox(
    controller: TourController = LocalTourController.current,
    onFinished: () -> Unit = {},
    content: @Composable () -> Unit
) {
    // Provides this controller to content, so tourTarget calls inside register with it.
    CompositionLocalProvider(LocalTourController provides controller) {
        content()
    }
}
