/*
 * Defines the Room row for the "inspections" table, keyed by string id. Observations, quotes,
 * tasks and materials are stored as text, and both material fields default to "[]".
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "inspections")
data class InspectionEntity(
    @PrimaryKey val id: String,
    val hiveNumber: Int,
    val date: String,
    val transcription: String,
    val observations: String,
    val observationQuotes: String,
    val completedTasks: String,
    val plannedTasks: String,
    val materials: String = "[]",
    val plannedMaterials: String = "[]",
    val locallyModifiedAt: Long = 0
)
