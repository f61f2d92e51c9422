package com.norsavia.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Selects the first non-default apiary from the list when the current apiaryId is default, blank or missing.
 */
class ApiaryListCollector(
    private val viewModel: com.norsavia.viewmodel.ApiaryViewModel
) : FlowCollector<List<com.norsavia.data.ApiaryEntity>> {
    /**
     * An empty list does nothing, so the current selection survives until at least one apiary is
     * emitted.
     */
    override suspend fun emit(value: List<com.norsavia.data.ApiaryEntity>) {
        // Auto-select when the current id is 'default', blank or not present in the list
        if (value.isNotEmpty()) {
            val currentId = viewModel._apiaryId.value
            val exists = value.any { it.id == currentId }
            if (currentId == "default" || currentId.isBlank() || !exists) {
                // Prefers any real apiary over "default"; falls back to the first entry only when
                // "default" is the sole id.
                val hitId = value.firstOrNull { it.id != "default" } ?: value.first()
                Log.i("ApiaryViewModel", "Auto-resolving default apiary to: ${hitId.id} (${hitId.name})")
                // Selecting changes _apiaryId, so the next emission finds it present and does not
                // reselect.
                viewModel.selectApiary(hitId.id)
            }
        }
    }
}
