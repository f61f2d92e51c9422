/*
 * Wraps a queen-list flow so that every upstream list passes through BankedQueensCollector, giving
 * one filtered emission per upstream list.
 */
package com.norsavia.viewmodel

import com.norsavia.data.QueenEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BankedQueensFlow(private val upstream: Flow<List<QueenEntity>>) : Flow<List<QueenEntity>> {
    public override suspend fun collect(collector: FlowCollector<List<QueenEntity>>) {
        upstream.collect(BankedQueensCollector(collector))
    }
}
