/*
 * Draws a guided tour over app content. Controls tagged with tourTarget report their bounds in
 * root coordinates into the TourController that TargetedTourBox provides through
 * LocalTourController. While that controller is active, TargetedTourBox draws a CoachMark for the
 * current step. The CoachMark dims the screen, cuts an outlined hole around that step's target and
 * places a card whose buttons advance or end the tour. A target must be laid out before its step
 * can show a hole; until then, the card is centred with no cutout.
 */
package com.norsavia.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norsavia.ui.AppColors

/**
 * Used only when no provider is above the reader; TargetedTourBox reads it as its default
 * controller and then provides that controller to its content.
 */
val LocalTourController = compositionLocalOf { TourController() }

@Composable
fun Modifier.tourTarget(key: String): Modifier {
    // This resolves to the controller of the nearest enclosing TargetedTourBox, so a target
    // outside every box registers with the default controller instead.
    val controller = LocalTourController.current
    // Remembering the callback per controller and key keeps the same lambda across recompositions;
    // bounds are in root coordinates, so CoachMark can place them wherever it is drawn.
    return onGloballyPositioned(remember(controller, key) {
        { coordinates: LayoutCoordinates ->
            controller.registerTarget(key, coordinates.boundsInRoot())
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
    // An index outside the step list, as with an empty list before any startTour, draws nothing.
    val step = controller.steps.getOrNull(controller.currentStepIndex) ?: return
    // This is null while the key has not been registered, so no hole is cut and the card is
    // centred.
    val target = controller.targets[targetKey]
    // The overlay's own root position; subtracting it turns root bounds into overlay-local ones.
    // It stays zero until the first placement.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // The dimmed layer takes every tap, so only the card's buttons act while the tour runs; the
    // target's bounds are cut out of it (and outlined) so the control shows through.
    Layout(
        content = {
            CoachMarkCard(
                step = step,
                currentIdx = controller.currentStepIndex,
                totalSteps = controller.steps.size,
                accentColor = overlayColor,
                onNext = { controller.nextStep(); onClick() },
                onSkip = { controller.endTour(); onClick() }
            )
        },
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInRoot() }
            .pointerInput(Unit) { detectTapGestures { } }
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawBehind {
                // The Offscreen layer above makes BlendMode.Clear erase only this dim layer rather
                // than the content under it.
                drawRect(Color.Black.copy(alpha = 0.7f))
                target?.let { bounds ->
                    val hole = bounds.translate(-origin).inflate(6.dp.toPx())
                    val radius = CornerRadius(12.dp.toPx())
                    drawRoundRect(Color.Transparent, hole.topLeft, hole.size, radius, blendMode = BlendMode.Clear)
                    // The outline is drawn after the clear, so it stays visible around the edge of
                    // the hole.
                    drawRoundRect(overlayColor, hole.topLeft, hole.size, radius, style = Stroke(2.dp.toPx()))
                }
            }
    ) { measurables, constraints ->
        val margin = 16.dp.roundToPx()
        // Zero minimums let the card wrap its content. With the width capped at screen minus both
        // margins, 1080px at 48px margins allows 984px, and the result is never below zero.
        val card = measurables.first().measure(
            constraints.copy(minWidth = 0, minHeight = 0, maxWidth = (constraints.maxWidth - 2 * margin).coerceAtLeast(0))
        )
        val height = constraints.maxHeight
        val hole = target?.translate(-origin)
        // The card goes below the target where it fits, else above it, else at the bottom.
        val y = when {
            hole == null -> (height - card.height) / 2
            // Example: with height 2000, hole bottom 236, margin 48 and card height 500,
            // 236+48+500=784 fits, so y=284. toInt truncates fractional edges.
            hole.bottom + margin + card.height <= height -> hole.bottom.toInt() + margin
            hole.top - margin - card.height >= 0 -> hole.top.toInt() - margin - card.height
            else -> height - card.height
        }
        layout(constraints.maxWidth, height) {
            // The card sits at x=margin. Capping the upper bound at zero keeps coerceIn valid when
            // the card is taller than the screen, since coerceIn throws when max is below min.
            card.place(margin, y.coerceIn(0, (height - card.height).coerceAtLeast(0)))
        }
    }
}

/**
 * Shows the one-based step counter, the title, the description and the action buttons of a single
 * step.
 */
@Composable
private fun CoachMarkCard(
    step: TourStep,
    currentIdx: Int,
    totalSteps: Int,
    accentColor: Color,
    onNext: () -> Unit,
    onSkip: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = AppColors.surface,
        shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Шаг ${currentIdx + 1} из $totalSteps", color = accentColor, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
            Text(step.title, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(step.description, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Skip is hidden on the last step, where the main button already ends the tour.
                if (currentIdx < totalSteps - 1) {
                    TextButton(onClick = onSkip) { Text("Пропустить", color = AppColors.textMuted) }
                }
                // onNext calls nextStep, which moves forward or, on the last step, ends the tour.
                Button(onClick = onNext, colors = ButtonDefaults.buttonColors(containerColor = accentColor)) {
                    Text(step.buttonText, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun TargetedTourBox(
    controller: TourController = LocalTourController.current,
    onFinished: () -> Unit = {},
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalTourController provides controller) {
        Box(Modifier.fillMaxSize()) {
            content()
            // The coach mark of the current step lies over the content while the tour runs;
            // onFinished follows the step that ends it (the last "next" or a skip).
            val step = controller.steps.getOrNull(controller.currentStepIndex)
            if (controller.isActive && step != null) {
                // onClick runs after nextStep or endTour, so isActive is false only when that tap
                // ended the tour. Example: with three steps at index 2, next ends the tour and
                // onFinished runs.
                CoachMark(step.targetKey, controller, onClick = { if (!controller.isActive) onFinished() })
            }
        }
    }
}
