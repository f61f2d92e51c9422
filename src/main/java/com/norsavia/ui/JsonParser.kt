/*
 * Turns stored JSON text into string maps for the UI, returning empty results for empty, null or
 * malformed input.
 */
package com.norsavia.ui

import org.json.JSONArray
import org.json.JSONObject

fun parseObservations(jsonString: String?): Map<String, String> {
    // Both "{}" and "[]" count as empty, so an array passed here yields an empty map.
    if (jsonString.isNullOrEmpty() || jsonString == "{}" || jsonString == "[]") return emptyMap()
    return try {
        val result = mutableMapOf<String, String>()
        val json = JSONObject(jsonString)
        json.keys().forEach { key -> result[key] = json.getString(key) }
        result
    } catch (e: Exception) { emptyMap() }
}

fun parseMaterials(jsonString: String?): List<Map<String, String>> {
    if (jsonString.isNullOrEmpty() || jsonString == "[]" || jsonString == "{}") return emptyList()
    return try {
        val result = mutableListOf<Map<String, String>>()
        val jsonArray = JSONArray(jsonString)
        // If any element or value fails to parse, the whole list is discarded, not just that
        // element.
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val map = mutableMapOf<String, String>()
            obj.keys().forEach { key -> map[key] = obj.getString(key) }
            result.add(map)
        }
        result
    } catch (e: Exception) { emptyList() }
}
