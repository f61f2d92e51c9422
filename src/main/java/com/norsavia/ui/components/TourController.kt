/*
 * Holds the tour state as Compose snapshot state, so overlays recompose when it changes. Callers
 * start with startTour and then drive the tour with nextStep or endTour; endTour keeps the steps
 * and index.
 */
package com.norsavia.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class TourController {
    val targets = mutableStateMapOf<String, Rect>()
    var isActive by mutableStateOf(false)
        private set
    
    var currentStepIndex by mutableStateOf(0)
        private set
    
    var steps: List<TourStep> = emptyList()
        private set

    fun registerTarget(key: String, bounds: Rect) {
        targets[key] = bounds
    }

    fun startTour(newSteps: List<TourStep>) {
        // An empty list is ignored, so an active tour has at least one step.
        if (newSteps.isEmpty()) return
        steps = newSteps
        currentStepIndex = 0
        isActive = true
    }

    fun nextStep() {
        // With three steps, indices 0 and 1 advance; index 2 ends the tour.
        if (currentStepIndex < steps.size - 1) {
            currentStepIndex++
        } else {
            endTour()
        }
    }

    fun endTour() {
        isActive = false
    }
}
