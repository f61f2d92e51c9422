/*
 * Maps each planned-task text to the sorted, distinct hive numbers whose inspections schedule it
 * on selectedDate, reading plannedTasksJson as an array of objects with "date" and "text" fields.
 */
package com.norsavia.viewmodel

import com.norsavia.ui.InspectionUiModel
import org.json.JSONArray

suspend fun hivesByTaskForDate(list: List<InspectionUiModel>, selectedDate: String): Map<String, List<Int>> {
    val groupedMap = mutableMapOf<String, MutableList<Int>>()
    list.forEach { inspection ->
        try {
            // Invalid JSON or a non-object element throws here, which skips that inspection's
            // later tasks; tasks it already grouped stay in the map.
            val arr = JSONArray(inspection.plannedTasksJson)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val date = obj.optString("date", "")
                // Undated tasks match when no date is selected
                if (date == selectedDate || (selectedDate.isEmpty() && date.isEmpty())) {
                    val task = obj.optString("text", "")
                    if (task.isNotEmpty()) {
                        if (!groupedMap.containsKey(task)) {
                            groupedMap[task] = mutableListOf()
                        }
                        // Keeps each hive once per task.
                        if (!groupedMap[task]!!.contains(inspection.hiveNumber)) {
                            groupedMap[task]!!.add(inspection.hiveNumber)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Skip corrupted JSON data
        }
    }
    // For example, hives 3 and 1 that both plan "feed" on the selected date give "feed" mapped to
    // [1, 3].
    return groupedMap.mapValues { it.value.sorted() }
}
