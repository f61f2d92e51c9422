/*
 * Defines the Room row stored in the "hives" table, keyed by string id. type defaults to "HIVE",
 * locallyModifiedAt defaults to 0, and the optional fields stay null unless set.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hives")
data class HiveEntity(
    @PrimaryKey val id: String,
    val apiaryId: String,
    val hiveNumber: Int,
    val type: String = "HIVE",
    val status: String,
    val lastInspectionDate: String,
    val queenStatus: String? = null,
    val batchId: String? = null,
    val rearingStage: String? = null,
    val locallyModifiedAt: Long = 0,
    val parentHiveId: String? = null,
    val pendingReorgId: String? = null
)
