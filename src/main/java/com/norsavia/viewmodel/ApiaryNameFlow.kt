package com.norsavia.viewmodel

import com.norsavia.data.ApiaryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApiaryNameFlow(private val upstream: Flow<ApiaryEntity?>) : Flow<String> {
    public override suspend fun collect(collector: FlowCollector<String>) {
        // Values are handed to ApiaryNameMapper, which turns each upstream item into
        // the String emitted downstream.
        upstream.collect(ApiaryNameMapper(collector))
    }
}
