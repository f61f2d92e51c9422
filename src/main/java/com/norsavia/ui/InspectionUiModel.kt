/*
 * Holds one inspection in the form the UI shows: hive, date and time text, transcription, task and
 * observation counts, and parsed lists and maps.
 */
package com.norsavia.ui

/**
 * Only the first eight fields are required; lists and maps default to empty, counts to zero, and
 * plannedTasksJson to an empty JSON array.
 */
data class InspectionUiModel(
    val id: String,
    val hiveNumber: Int,
    val date: String,
    val time: String,
    val transcription: String,
    val observationsCount: Int,
    val completedTasksCount: Int,
    val plannedTasksCount: Int,
    
    val observations: List<String> = emptyList(),
    val completedTasks: List<String> = emptyList(),
    val plannedTasksJson: String = "[]",
    
    val eggsCount: Int = 0,
    val larvaeCount: Int = 0,
    val cappedCount: Int = 0,
    val beebreadCount: Int = 0,
    val honeyCount: Int = 0,
    val foundationCount: Int = 0,
    val drawnCount: Int = 0,

    val obsMap: Map<String, String> = emptyMap(),

    val targetHives: List<Int> = emptyList()
)
