/*
 * Value type holding a label, a key and an optional dot colour.
 */
package com.norsavia.ui

import androidx.compose.ui.graphics.Color

internal data class StatusFilter(
    val label: String,
    val key: String,
    val dot: Color?
)
