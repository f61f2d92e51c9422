package com.norsavia.viewmodel

import com.norsavia.data.RecordMode
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Тело flatMapLatest по Triple<apiaryId, recordMode, instant>: берёт
 * recordDao.getRecordsByApiary(apiaryId) (blank -> "default"), преобразует его
 * через ChatHistoryMap с учётом mode и instant и передаёт в collector.
 */
class RecordsHistoryFlatMapLatest(
    private val viewModel: ApiaryViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<Any?>, triple: Triple<String, RecordMode, Instant>): kotlin.Unit {
        // Only apiaryId gets the blank-to-"default" fallback; recordMode and endDate reach
        // ChatHistoryMap unchanged.
        val (apiaryId, recordMode, endDate) = triple
        // A change to any part of the triple restarts the whole query and mapping.
        return collector.emitAll(ChatHistoryMapFlow(viewModel.recordDao.getRecordsByApiary(apiaryId.ifBlank { "default" }), recordMode, endDate))
    }
}
