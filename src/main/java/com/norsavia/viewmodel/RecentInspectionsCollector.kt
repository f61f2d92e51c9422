/*
 * Converts each emitted inspection-entity list into UI models through viewModel.toSafeUiModel,
 * keeping order and size, the same conversion AllInspectionsCollector performs; an empty list
 * emits an empty list.
 */
package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.FlowCollector

class RecentInspectionsCollector(private val collector: FlowCollector<List<InspectionUiModel>>, private val viewModel: ApiaryViewModel) : FlowCollector<List<InspectionEntity>> {
    public override suspend fun emit(value: List<InspectionEntity>) {
        val collection = ArrayList<InspectionUiModel>()
        for (entity in value) {
            collection.add(viewModel.toSafeUiModel(entity))
        }
        collector.emit(collection)
    }
}
