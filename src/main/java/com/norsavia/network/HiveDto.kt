/*
 * Hive record read from JSON by Gson. Every property is nullable, so a key missing from the
 * response leaves its property null, and callers must check each value before using it.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

data class HiveDto(
    @SerializedName("id")              val id: String?,
    @SerializedName("hiveNumber")       val hiveNumber: Int?,
    @SerializedName("apiaryId")      val apiaryId: String?,
    @SerializedName("status")           val status: String?,
    @SerializedName("queenStatus")      val queenStatus: String?,
    @SerializedName("lastInspectionDate") val lastInspectionDate: String?
)
