/*
 * One apiary row keyed by its string id; the coordinates and the seasonal summary may be absent.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "apiaries")
data class ApiaryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val seasonalSummary: String? = null
)
