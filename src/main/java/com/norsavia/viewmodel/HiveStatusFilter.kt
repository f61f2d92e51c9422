/*
 * Keeps hives whose uppercased status equals the given one; null keeps all, so a lowercase
 * argument matches nothing.
 */
package com.norsavia.viewmodel

import com.norsavia.data.HiveEntity

internal fun filterHivesByStatus(hives: List<HiveEntity>, status: String?): List<HiveEntity> {
    return if (status == null) hives else hives.filter { it.status.uppercase() == status }
}
