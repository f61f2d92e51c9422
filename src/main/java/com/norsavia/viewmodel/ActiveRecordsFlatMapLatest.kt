package com.norsavia.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Тело flatMapLatest над apiaryId: заменяет blank на "default"
 * и передаёт в collector все значения recordDao.getActiveRecordsCombined.
 */
class ActiveRecordsFlatMapLatest(
    private val viewModel: ApiaryViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, apiaryId: String): kotlin.Unit {
        // An empty or whitespace-only id is replaced by "default", so records are still queried
        // before an apiary is chosen.
        val key = apiaryId.ifBlank { "default" }
        // emitAll suspends until the DAO flow ends; flatMapLatest cancels it when a new apiaryId
        // arrives.
        return collector.emitAll(viewModel.recordDao.getActiveRecordsCombined(key))
    }
}
