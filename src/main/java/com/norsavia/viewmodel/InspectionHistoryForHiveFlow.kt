/*
 * Maps each emitted list of inspection entities to one list of UI models through the view model's
 * toSafeUiModel.
 */
package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InspectionHistoryForHiveFlow(
    private val source: Flow<List<InspectionEntity>>,
    private val viewModel: ApiaryViewModel,
) : Flow<List<InspectionUiModel>> {
    override suspend fun collect(collector: FlowCollector<List<InspectionUiModel>>) {
        source.collect { entities ->
            val out = mutableListOf<InspectionUiModel>()
            for (entity in entities) {
                val model = viewModel.toSafeUiModel(entity)
                // Null conversions are dropped, so 3 entities with one failing give 2 models.
                if (model != null) out.add(model)
            }
            // An empty input list still emits an empty list.
            collector.emit(out)
        }
    }
}
