package com.norsavia.viewmodel

import com.norsavia.data.ApiaryEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector<ApiaryEntity?> для map: передаёт дальше имя пасеки,
 * а при отсутствии пасеки или имени — "Моя пасека".
 */
class ApiaryNameMapper(
    private val downstream: FlowCollector<String>
) : FlowCollector<ApiaryEntity?> {

    override suspend fun emit(value: ApiaryEntity?) {
        // The Elvis operator catches only null, either the entity or its name; an empty name is
        // passed on as is.
        val name = value?.name ?: "Моя пасека"
        downstream.emit(name)
    }
}
