package com.norsavia.network

import com.google.gson.JsonElement

/**
 * An inspection as the server sends it; the JSON parts are kept as elements and stored as text.
 */
data class InspectionDto(
    val id: String?,
    val hiveNumber: Int?,
    val timestamp: String?,
    val transcription: String?,
    val observations: JsonElement?,
    val observationQuotes: List<String>?,
    val doneTasks: JsonElement?,
    val plannedTasks: JsonElement?,
    val materials: JsonElement?,
    val plannedMaterials: JsonElement?
)

/** Only the fields given change; plannedTasks and doneTasks are JSON array texts. */
data class InspectionPatchRequest(
    val hiveNumber: Int? = null,
    val transcription: String? = null,
    val plannedTasks: String? = null,
    val doneTasks: String? = null
)
