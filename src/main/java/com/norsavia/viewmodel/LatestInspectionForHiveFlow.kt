/*
 * Wraps a flow of nullable inspection entities so that each value reaches the downstream collector
 * converted by the view model into a UI model, or as null.
 */
package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel

internal class LatestInspectionForHiveFlow(
    private val source: kotlinx.coroutines.flow.Flow<InspectionEntity?>,
    private val model: ApiaryViewModel
) : kotlinx.coroutines.flow.Flow<InspectionUiModel?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<InspectionUiModel?>) {
        source.collect(LatestInspectionForHiveCollector(collector, model))
    }
}
