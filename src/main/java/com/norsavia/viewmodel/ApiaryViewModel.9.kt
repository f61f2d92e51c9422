package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.norsavia.data.Dictionary
import com.norsavia.data.InspectionEntity
import com.norsavia.ui.InspectionUiModel
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Regex

// This file shows part of the class ApiaryViewModel. This part turns an inspection entity
// into its UI model: it decodes the JSON fields, normalises the task and material lists,
// and parses the inspection date and time. Members declared in other parts that this
// part uses:
//   private fun resolveExplicitDate(dateStr: String, baseDate: ZonedDateTime): String
class ApiaryViewModel(application: Application) : AndroidViewModel(application) {

    fun InspectionEntity.toSafeUiModel(): InspectionUiModel {
        // Reads an integer observation value, 0 when missing or not a number
        fun getInt(map: Map<String, String>, key: String): Int =
            try {
                // Only whole numbers count; "3.5" gives 0.
                map[key]?.toIntOrNull() ?: 0
            } catch (e: Exception) {
                0
            }

        // Sums the amounts of all materials whose name contains one of the given names
        fun getMatCount(list: List<Map<String, Any>>, vararg names: String): Int =
            try {
                // Amounts come through Gson as Double, so they are parsed as Double and truncated:
                // 2.0 counts 2 and "2.7" counts 2. Non-numeric amounts count 0.
                list.filter { material ->
                    val name = (material["name"]?.toString() ?: "").uppercase(Locale.ROOT)
                    // Names match by case-insensitive substring; a material matching several names
                    // is still counted once.
                    names.any { name.contains(it.uppercase(Locale.ROOT)) }
                }.sumOf { material ->
                    (material["amount"]?.toString() ?: "0").toDoubleOrNull()?.toInt() ?: 0
                }
            } catch (e: Exception) {
                0
            }

        val gson = Gson()

        val obsJsonMap: Map<String, JsonElement> = try {
            if (!observations.isNullOrBlank()) {
                val parsed: Map<String, JsonElement>? =
                    gson.fromJson(observations, object : TypeToken<Map<String, JsonElement>>() {}.type)
                parsed ?: emptyMap()
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }

        val targetHives: List<Int> = try {
            val element = obsJsonMap["targetHives"]
            if (element != null && element.isJsonArray) {
                // One element that is not an integer empties the whole list.
                element.asJsonArray.map { it.asInt }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // Primitives are unwrapped, so 3 and "3" both become "3"; objects and arrays are kept as
        // JSON text.
        val observationsMap: Map<String, String> = obsJsonMap
            .filter { it.key != "targetHives" }
            .mapValues { (_, value) -> if (value.isJsonPrimitive) value.asString else value.toString() }

        val completedList: List<String> = try {
            if (!completedTasks.isNullOrBlank()) {
                val listType = object : TypeToken<List<JsonElement>>() {}.type
                val parsed: List<JsonElement>? = gson.fromJson(completedTasks, listType)
                (parsed ?: emptyList()).map { element ->
                    val text = when {
                        element.isJsonPrimitive -> element.asString
                        element.isJsonObject -> {
                            val obj = element.asJsonObject
                            // The label comes from "text", then "name", then "type"; an amount is
                            // appended as "label: amount".
                            val base = obj.get("text")?.asString
                                ?: obj.get("name")?.asString
                                ?: obj.get("type")?.asString
                                ?: ""
                            val amount = obj.get("amount")?.asString ?: ""
                            if (amount.isNotEmpty()) "$base: $amount" else base
                        }
                        else -> element.toString()
                    }
                    // The text is upper-cased, including any amount suffix, before translation,
                    // and empty entries are removed afterwards.
                    if (text.isNotEmpty()) Dictionary.translateValue(text.uppercase(Locale.ROOT)) else ""
                }.filter { it.isNotEmpty() }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        // Every parse failure ends at the current time, so "time" is never missing; timeStr then
        // shows the current clock for unreadable dates.
        val time: ZonedDateTime = try {
            if (date.isNullOrBlank()) {
                ZonedDateTime.now(ZoneId.systemDefault())
            } else {
                val clean = date.trim().replace("\"", "")
                try {
                    // A space-separated value such as "yyyy-MM-dd HH:mm:ss" gets a "T" so the ISO
                    // parsers below accept it; values that already hold a "T" are left untouched.
                    val normalized = if (clean.contains(" ") && !clean.contains("T")) clean.replace(" ", "T") else clean
                    // A "Z", a "+" offset, or a "T" with seconds sends the value to the zoned
                    // parser, which converts it into the device zone.
                    if (normalized.contains("Z") || normalized.contains("+") ||
                        (normalized.count { it == ':' } >= 2 && normalized.contains("T"))
                    ) {
                        ZonedDateTime.parse(normalized).withZoneSameInstant(ZoneId.systemDefault())
                    } else if (normalized.length >= 19) {
                        LocalDateTime.parse(normalized.substring(0, 19)).atZone(ZoneId.systemDefault())
                    } else if (normalized.length >= 10) {
                        LocalDate.parse(normalized.substring(0, 10)).atStartOfDay(ZoneId.systemDefault())
                    } else {
                        throw Exception("Unknown format")
                    }
                } catch (e: Exception) {
                    // The fallbacks parse the quote-stripped text without the space-to-"T" change.
                    try {
                        Instant.parse(clean).atZone(ZoneId.systemDefault())
                    } catch (e: Exception) {
                        try {
                            OffsetDateTime.parse(clean).atZoneSameInstant(ZoneId.systemDefault())
                        } catch (e: Exception) {
                            Log.w("DATE_PARSE", "Failed to parse date: $clean, falling back to now")
                            ZonedDateTime.now(ZoneId.systemDefault())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ZonedDateTime.now(ZoneId.systemDefault())
        }

        // Gson reads untyped JSON numbers as Double, so numeric task fields come back out of
        // toJson with a decimal part.
        val plannedList: List<Map<String, Any>> = try {
            if (!plannedTasks.isNullOrBlank()) {
                val parsed: List<Map<String, Any>>? =
                    gson.fromJson(plannedTasks, object : TypeToken<List<Map<String, Any>>>() {}.type)
                parsed ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        val materialsSpentList: List<Map<String, Any>> = try {
            if (!materials.isNullOrBlank()) {
                val parsed: List<Map<String, Any>>? =
                    gson.fromJson(materials, object : TypeToken<List<Map<String, Any>>>() {}.type)
                parsed ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        val processedPlanned: List<Map<String, Any>> = try {
            plannedList.map { task ->
                try {
                    Log.d("DEBUG_WORKS", "Parsing task: $task")
                    val mutableTask = task.toMutableMap()
                    val dateStr = task["date"]?.toString()
                    val formatted = if (!dateStr.isNullOrBlank()) {
                        try {
                            val formatter = if (dateStr.length == 10) {
                                DateTimeFormatter.ISO_LOCAL_DATE
                            } else {
                                DateTimeFormatter.ISO_ZONED_DATE_TIME
                            }
                            val parsed = if (dateStr.length == 10) {
                                LocalDate.parse(dateStr).atStartOfDay(ZoneId.systemDefault())
                            } else {
                                ZonedDateTime.parse(dateStr)
                            }
                            parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                        } catch (e: Exception) {
                            // Relative dates resolve against the inspection time, not the current
                            // day.
                            val resolved = resolveExplicitDate(dateStr, time)
                            // An unresolved relative date falls back to the day after the inspection
                            if (resolved == dateStr && !Regex("\\d{2}\\.\\d{2}\\.\\d{4}").matches(dateStr)) {
                                time.plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                            } else {
                                resolved
                            }
                        }
                    } else {
                        ""
                    }
                    mutableTask["date"] = formatted
                    mutableTask
                } catch (e: Exception) {
                    // A task that fails is kept with the day after the inspection rather than
                    // dropped.
                    Log.e("DEBUG_WORKS", "Error parsing task, using fallback", e)
                    val fallbackTask = task.toMutableMap()
                    fallbackTask["date"] = time.plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                    fallbackTask
                }
            }
        } catch (e: Exception) {
            // A failure outside the per-task handling drops every planned task.
            Log.e("DEBUG_WORKS", "Global error in plannedList processing", e)
            emptyList()
        }

        val plannedJson = try {
            gson.toJson(processedPlanned)
        } catch (e: Exception) {
            "[]"
        }

        val observationLines: List<String> = try {
            observationsMap.map { (key, value) ->
                val label = Dictionary.translateKey(key)
                // Only the true/false check ignores case; other values are translated as stored.
                val lower = value.lowercase(Locale.ROOT)
                "$label: " + when (lower) {
                    "true" -> "Да"
                    "false" -> "Нет"
                    else -> Dictionary.translateValue(value)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }

        val timeStr = try {
            time.format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (e: Exception) {
            ""
        }

        // The date label is built from the raw date string, while the time comes from the parsed
        // value. The observation count excludes targetHives, and the foundation and drawn frame
        // totals add material amounts to the observed counts.
        return InspectionUiModel(
            id,
            hiveNumber,
            Dictionary.formatRussianDate(date),
            timeStr,
            transcription ?: "",
            observationsMap.size,
            completedList.size,
            processedPlanned.size,
            observationLines,
            completedList,
            plannedJson,
            getInt(observationsMap, "brood.frames_eggs"),
            getInt(observationsMap, "brood.frames_open"),
            getInt(observationsMap, "brood.frames_capped"),
            getInt(observationsMap, "stores.protein"),
            getInt(observationsMap, "stores.level"),
            getMatCount(materialsSpentList, "PARTS.FRAME_FOUNDATION", "Вощина") +
                getInt(observationsMap, "parts.frame_foundation"),
            getMatCount(materialsSpentList, "PARTS.FRAME_DRAWN", "Сушь") +
                getInt(observationsMap, "parts.frame_drawn"),
            observationsMap,
            targetHives
        )
    }
}
