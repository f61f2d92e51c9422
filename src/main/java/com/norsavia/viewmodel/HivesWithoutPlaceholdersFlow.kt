/*
 * Exposes a hive-list flow whose upstream lists each pass through
 * HivesWithoutPlaceholdersCollector before reaching the downstream collector, giving one emission
 * per upstream list.
 */
package com.norsavia.viewmodel

import com.norsavia.data.HiveEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HivesWithoutPlaceholdersFlow(private val upstream: Flow<List<HiveEntity>>) : Flow<List<HiveEntity>> {
    public override suspend fun collect(collector: FlowCollector<List<HiveEntity>>) {
        upstream.collect(HivesWithoutPlaceholdersCollector(collector))
    }
}
