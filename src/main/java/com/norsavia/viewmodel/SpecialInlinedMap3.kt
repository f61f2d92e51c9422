package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Second mapping flow of inspection lists to UI models, built on SpecialInlinedMap3Collector with
 * identical behaviour.
 */
class SpecialInlinedMap3(private val upstream: Flow<List<InspectionEntity>>, private val viewModel: ApiaryViewModel) : Flow<List<InspectionUiModel>> {
    public override suspend fun collect(collector: FlowCollector<List<InspectionUiModel>>) {
        upstream.collect(SpecialInlinedMap3Collector(collector, viewModel))
    }
}
