/*
 * One tour step: which registered target to highlight, plus the card's text.
 */
package com.norsavia.ui.components

data class TourStep(
    val targetKey: String,
    val title: String,
    val description: String,
    val buttonText: String = "Далее"
)
