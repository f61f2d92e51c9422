/*
 * Describes one reorg_operations row: id defaults to a random UUID string, status defaults to
 * DRAFT, and hive id lists need converters.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "reorg_operations")
data class ReorgOperationEntity(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val apiaryId: String,
    val type: String,
    val sourceHiveIds: List<String>,
    val targetHiveIds: List<String>,
    val survivedQueenHiveId: String? = null,
    val status: String = "DRAFT",
    val createdAt: String
)
