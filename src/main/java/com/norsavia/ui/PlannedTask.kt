/*
 * A planned task with an optional date; Gson fills materials from the requiredMaterials key.
 */
package com.norsavia.ui

import com.google.gson.annotations.SerializedName

data class PlannedTask(
    val text: String,
    val date: String?,
    @SerializedName("requiredMaterials") val materials: List<Map<String, String>> = emptyList()
)
