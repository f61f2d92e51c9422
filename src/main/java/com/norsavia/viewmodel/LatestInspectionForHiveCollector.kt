package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel

internal class LatestInspectionForHiveCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<InspectionUiModel?>,
    private val model: ApiaryViewModel
) : kotlinx.coroutines.flow.FlowCollector<InspectionEntity?> {
    override suspend fun emit(value: InspectionEntity?) {
        // A null entity passes through as null and never reaches toSafeUiModel.
        collector.emit(value?.let { model.toSafeUiModel(it) })
    }
}
