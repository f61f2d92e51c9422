package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Second mapping flow of inspection lists to UI models, built on AllInspectionsCollector with
 * identical behaviour.
 */
class AllInspectionsFlow(private val upstream: Flow<List<InspectionEntity>>, private val viewModel: ApiaryViewModel) : Flow<List<InspectionUiModel>> {
    public override suspend fun collect(collector: FlowCollector<List<InspectionUiModel>>) {
        upstream.collect(AllInspectionsCollector(collector, viewModel))
    }
}
