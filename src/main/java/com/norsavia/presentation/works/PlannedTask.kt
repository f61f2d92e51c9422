package com.norsavia.presentation.works

/**
 * Materials defaults to an empty list, so a task built without materials still has a list to
 * iterate.
 */
data class PlannedTask(
    val text: String,
    val date: String,
    // Structured materials for this task
    val materials: List<Map<String, String>> = emptyList()
)
