package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel

internal class LatestInspectionForHiveCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<InspectionUiModel?>,
    private val model: ApiaryViewModel
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Casts each upstream value to a nullable entity, so null passes through as null and never
        // reaches toSafeUiModel.
        collector.emit((value as InspectionEntity?)?.let { model.toSafeUiModel(it) })
    }
}
