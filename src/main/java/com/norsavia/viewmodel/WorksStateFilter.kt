package com.norsavia.viewmodel

import com.norsavia.ui.InspectionUiModel
import org.json.JSONArray

// State filter for Works screen: keeps inspections with a planned task on the given date
suspend fun worksStateFilter(inspections: List<InspectionUiModel>, date: String): List<InspectionUiModel> {
    // An inspection stays if any planned task's "date" equals the given date; malformed or missing
    // JSON drops it instead of failing the whole list.
    return inspections.filter { insp ->
        try {
            val tasks = JSONArray(insp.plannedTasksJson)
            var found = false
            for (i in 0 until tasks.length()) {
                val ts = tasks.getJSONObject(i).optString("date", "")
                // An empty date matches tasks with no date, since optString returns "" for
                // a missing key.
                if (ts == date || (date.isEmpty() && ts.isEmpty())) { found = true; break }
            }
            found
        } catch (_: Exception) { false }
    }
}
