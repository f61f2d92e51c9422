/*
 * Groups the planned materials of a list of inspections by hive number for one date. Each
 * inspection's plannedTasksJson is parsed into task maps. Tasks whose date text equals the given
 * date add their requiredMaterials, translated through Dictionary, to the list for their hive
 * label. The result is sorted by label as text, so "10" comes before "2".
 */
package com.norsavia.viewmodel

import android.util.Log
import com.norsavia.data.Dictionary
import com.norsavia.ui.InspectionUiModel
import com.google.gson.Gson
import java.util.SortedMap

internal fun materialsByHiveForDate(
    inspections: List<InspectionUiModel>,
    date: String
): SortedMap<String, List<PlannedMaterialUiModel>> {
    val allDateMaterials = mutableMapOf<String, MutableList<PlannedMaterialUiModel>>()
    val gson = Gson()
    for (inspection in inspections) {
        try {
            // A null parse result becomes an empty list; malformed JSON is caught below and only
            // skips that inspection.
            val taskMaps: List<Map<String, Any?>> = gson.fromJson<List<Map<String, Any?>>>(inspection.plannedTasksJson, MaterialsTypeToken().type) ?: emptyList()
            for (taskMap in taskMaps) {
                val dateValue = taskMap["date"]?.toString() ?: ""
                if (dateValue == date) {
                    val materials = taskMap["requiredMaterials"] as? List<Map<String, Any>>
                    if (materials != null) {
                        for (m in materials) {
                            val name = m["name"]?.toString() ?: ""
                            // Gson reads JSON numbers here as Double, so an amount of 3 arrives as
                            // 3.0; anything unparsable becomes null.
                            val amount = m["amount"]?.toString()?.toDoubleOrNull()
                            val unit = m["unit"]?.toString()
                            // Material's own hive number wins; otherwise the inspection's hive is used
                            val labelHiveNumber = (m["hiveNumber"] as? Number)?.toInt()?.toString()
                                ?: m["hiveNumber"]?.toString()
                                ?: inspection.hiveNumber.toString()
                            // Materials without a name are skipped, and a blank unit becomes null
                            // instead of being translated.
                            if (name.isNotEmpty()) {
                                allDateMaterials.getOrPut(labelHiveNumber) { mutableListOf() }.add(
                                    PlannedMaterialUiModel(Dictionary.translateValue(name.uppercase()), amount, unit?.takeIf { it.isNotBlank() }?.let { Dictionary.translateValue(it.uppercase()) })
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiaryViewModel", "Error parsing materials by hive for date $date", e)
        }
    }
    return allDateMaterials.mapValues { it.value.toList() }.toSortedMap()
}
