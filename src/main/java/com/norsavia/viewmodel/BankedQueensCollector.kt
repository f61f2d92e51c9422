/*
 * Keeps only queens whose status equals "BANKED", case-sensitively, and emits them downstream in
 * upstream order as a new list; a list without matches still emits an empty list.
 */
package com.norsavia.viewmodel

import com.norsavia.data.QueenEntity
import kotlinx.coroutines.flow.FlowCollector

class BankedQueensCollector(private val collector: FlowCollector<List<QueenEntity>>) : FlowCollector<List<QueenEntity>> {
    public override suspend fun emit(value: List<QueenEntity>) {
        val collection = ArrayList<QueenEntity>()
        for (element in value) {
            if (element.status == "BANKED") {
                collection.add(element)
            }
        }
        collector.emit(collection)
    }
}
