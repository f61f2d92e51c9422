/*
 * Keeps hives whose number text contains the query, so "2" matches hive 12; a blank query keeps
 * all.
 */
package com.norsavia.viewmodel

import com.norsavia.data.HiveEntity

internal fun filterHivesByNumber(hives: List<HiveEntity>, query: String): List<HiveEntity> {
    return if (query.isBlank()) hives else hives.filter { it.hiveNumber.toString().contains(query) }
}
