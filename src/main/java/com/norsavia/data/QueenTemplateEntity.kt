/*
 * One queen_templates row, keyed by text id, with its steps held in one string and an active flag.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queen_templates")
data class QueenTemplateEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val stepsJson: String,
    val isActive: Boolean = false
)
