/*
 * Room entity for one row of the queen_batches table, keyed by a string id and tied to an apiary
 * through apiaryId.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Breed and completedSteps default to null, so callers may leave them out.
 */
@Entity(tableName = "queen_batches")
data class QueenBatchEntity(
    @PrimaryKey val id: String,
    val apiaryId: String,
    val name: String,
    val starterHiveNumber: Int?,
    val breederQueenId: String?,
    val stage: String,
    val graftedCount: Int,
    val acceptedCount: Int,
    val graftingDate: String,
    val templateName: String,
    val breed: String? = null,
    val completedSteps: String? = null
)
