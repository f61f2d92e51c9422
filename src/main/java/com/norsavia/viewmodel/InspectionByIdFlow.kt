/*
 * Maps a flow of optional inspection entities to UI models through the view model's toSafeUiModel.
 */
package com.norsavia.viewmodel

import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InspectionByIdFlow(
    private val source: Flow<InspectionEntity?>,
    private val viewModel: ApiaryViewModel,
) : Flow<InspectionUiModel?> {
    override suspend fun collect(collector: FlowCollector<InspectionUiModel?>) {
        // A null entity yields null, and is emitted rather than skipped.
        source.collect { entity -> collector.emit(entity?.let { viewModel.toSafeUiModel(it) }) }
    }
}
