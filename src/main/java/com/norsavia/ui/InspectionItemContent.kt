/*
 * Renders one inspection card from a shared item list and passes the inspection's id to the click
 * callback when the card is tapped.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One row of the all-inspections list; only the index selects the item.
 */
@Composable
internal fun InspectionItemContent(
    items: List<Any?>,
    index: Int,
    onInspectionClick: (String) -> Unit,
) {
    // If the entry is not an InspectionUiModel, this cast throws ClassCastException, and an index
    // outside items throws as well.
    val inspection = items[index] as InspectionUiModel
    Box(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        InspectionCard(
            model = inspection,
            onClick = { onInspectionClick(inspection.id) },
        )
    }
}
