package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.FlowCollector

class AllInspectionsCollector(private val collector: FlowCollector<List<InspectionUiModel>>, private val viewModel: ApiaryViewModel) : FlowCollector<List<InspectionEntity>> {
    public override suspend fun emit(value: List<InspectionEntity>) {
        val collection = ArrayList<InspectionUiModel>()
        // Same per-entity conversion as RecentInspectionsCollector; a change to one should be
        // mirrored in the other.
        for (entity in value) {
            collection.add(viewModel.toSafeUiModel(entity))
        }
        collector.emit(collection)
    }
}
