/*
 * Adapts an inspection-entity flow into a UI-model flow: each collect subscribes upstream with a
 * fresh RecentInspectionsCollector, which converts every list through the view model.
 */
package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentInspectionsFlow(private val upstream: Flow<List<InspectionEntity>>, private val viewModel: ApiaryViewModel) : Flow<List<InspectionUiModel>> {
    public override suspend fun collect(collector: FlowCollector<List<InspectionUiModel>>) {
        upstream.collect(RecentInspectionsCollector(collector, viewModel))
    }
}
