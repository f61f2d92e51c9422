/*
 * Reading goes through valueOf, so a stored name that matches no enum constant throws. A null list
 * stays null in both directions.
 */
package com.norsavia.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Room type converters: enums as their names, string lists as JSON. */
class Converters {
    private val gson = Gson()

    @TypeConverter
    fun fromSyncStatus(value: SyncStatus): String = value.name

    @TypeConverter
    fun toSyncStatus(value: String): SyncStatus = SyncStatus.valueOf(value)

    @TypeConverter
    fun fromRecordMode(value: RecordMode): String = value.name

    @TypeConverter
    fun toRecordMode(value: String): RecordMode = RecordMode.valueOf(value)

    @TypeConverter
    fun fromStringList(value: List<String>?): String? = value?.let { gson.toJson(it) }

    /**
     * The TypeToken keeps the element type for Gson, so the text ["a","b"] comes back as a
     * List<String> of two items.
     */
    @TypeConverter
    fun toStringList(value: String?): List<String>? =
        value?.let { gson.fromJson(it, object : TypeToken<List<String>>() {}.type) }
}
