/*
 * Drops every hive whose hiveNumber is -1 and emits the rest, in upstream order, as a new list; an
 * empty result is still emitted.
 */
package com.norsavia.viewmodel

import com.norsavia.data.HiveEntity
import kotlinx.coroutines.flow.FlowCollector

class HivesWithoutPlaceholdersCollector(private val collector: FlowCollector<List<HiveEntity>>) : FlowCollector<List<HiveEntity>> {
    public override suspend fun emit(value: List<HiveEntity>) {
        val collection = ArrayList<HiveEntity>()
        for (element in value) {
            if (element.hiveNumber != -1) {
                collection.add(element)
            }
        }
        collector.emit(collection)
    }
}
