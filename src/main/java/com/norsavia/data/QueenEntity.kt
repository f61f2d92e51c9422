/*
 * Room entity that stores one queen per row in the queens table, keyed by a string id and indexed
 * on hiveId so lookups by hive avoid a full scan.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * hiveId is nullable, so a queen need not sit in a hive; the defaulted columns, including
 * locallyModifiedAt of 0, may be left out when building an instance.
 */
@Entity(tableName = "queens", indices = [Index("hiveId")])
data class QueenEntity(
    @PrimaryKey val id: String,
    val apiaryId: String,
    val hiveId: String?,
    val status: String,            // QueenStatus name
    val breed: String,
    val line: String,
    val year: Int,
    val markColor: String,
    val stats: String,
    val hiveNumber: Int? = null,
    val acceptanceDate: String? = null,
    val matingType: String = "NATURAL",
    val isIsolated: Boolean = false,
    val notes: String = "",
    val honeyScore: Float? = null,
    val gentlenessScore: Float? = null,
    val swarmScore: Float? = null,
    val hygieneScore: Float? = null,
    val locallyModifiedAt: Long = 0
)
