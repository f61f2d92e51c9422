/*
 * A title and description pair with no target key, holding text only.
 */
package com.norsavia.ui.components

data class TutorialStep(
    val title: String,
    val description: String
)
