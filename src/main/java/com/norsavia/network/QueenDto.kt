/*
 * Carries one queen record mapped from JSON by Gson annotations, with every property nullable, so
 * a key that is absent or null leaves its field null.
 */
package com.norsavia.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * stats stays a raw JsonElement, so whatever JSON shape arrives under that key is kept as it is.
 */
data class QueenDto(

    @SerializedName("id")
    val id: String?,

    @SerializedName("hiveId")
    val hiveId: String?,

    @SerializedName("hiveNumber")
    val hiveNumber: Int?,

    @SerializedName("status")
    val status: String?,

    @SerializedName("breed")
    val breed: String?,

    @SerializedName("line")
    val line: String?,

    @SerializedName("year")
    val year: Int?,

    @SerializedName("markColor")
    val markColor: String?,

    @SerializedName("stats")
    val stats: JsonElement?,

    @SerializedName("acceptanceDate")
    val acceptanceDate: String?,
)
