package com.norsavia.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Тело flatMapLatest над apiaryId: передаёт в collector все значения
 * queenBatchDao().getBatchesByApiary(apiaryId) (blank -> "default").
 */
class BatchesFlatMapLatest(
    private val viewModel: ApiaryViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, apiaryId: String): kotlin.Unit {
        // Uses the same blank-to-"default" rule as the active-records query, so both read the same
        // key.
        val key = apiaryId.ifBlank { "default" }
        // When apiaryId changes, flatMapLatest cancels the previous collection.
        return collector.emitAll(viewModel.db.queenBatchDao().getBatchesByApiary(key))
    }
}
