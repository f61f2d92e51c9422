package com.norsavia.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Тело flatMapLatest по apiaryId: передаёт в collector все значения
 * apiaryDao.getApiaryById(apiaryId).
 */
class ApiaryByIdFlatMapLatest(
    private val viewModel: ApiaryViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, apiaryId: String): kotlin.Unit {
        // apiaryId is passed as is, with no blank fallback, so a blank id is queried literally.
        return collector.emitAll(viewModel.db.apiaryDao().getApiaryById(apiaryId))
    }
}
