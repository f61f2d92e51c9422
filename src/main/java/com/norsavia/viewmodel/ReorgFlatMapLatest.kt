package com.norsavia.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Тело flatMapLatest по apiaryId: передаёт в collector все значения
 * offlineRepository.getReorgOperations(apiaryId).
 */
class ReorgFlatMapLatest(
    private val viewModel: ApiaryViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, apiaryId: String): kotlin.Unit {
        // apiaryId goes to the repository unchanged; a blank id is not mapped to "default".
        return collector.emitAll(viewModel.offlineRepository.getReorgOperations(apiaryId))
    }
}
