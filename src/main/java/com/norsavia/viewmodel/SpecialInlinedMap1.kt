package com.norsavia.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialInlinedMap1<T>(private val upstream: Flow<T>) : Flow<String> {
    public override suspend fun collect(collector: FlowCollector<String>) {
        // Values are handed to ApiaryNameMapper, which turns each upstream item into
        // the String emitted downstream.
        upstream.collect(ApiaryNameMapper(collector) as FlowCollector<T>)
    }
}
