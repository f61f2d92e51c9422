/*
 * Display data for one work item on a hive, with its date kept as text.
 */
package com.norsavia.presentation.works

data class WorkItemUiModel(
    val id: String,
    val hiveNumber: Int,
    val title: String,
    val subtitle: String,
    val category: String,
    val date: String,
    val isCompleted: Boolean
)
