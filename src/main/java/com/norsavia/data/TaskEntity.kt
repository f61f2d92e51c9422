/*
 * Room row of the tasks table, keyed by a string id, with string status and priority defaults and
 * a nullable dueDate.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val title: String,
    val description: String = "",
    val dueDate: String? = null,
    val status: String = "TODO",
    val priority: String = "MEDIUM"
)
