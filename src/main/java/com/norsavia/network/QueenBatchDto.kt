/*
 * Describes one queen-rearing batch as a JSON record, with each property bound to its key through
 * an explicit Gson SerializedName.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

/**
 * Every key is camelCase except updatedAt, which reads the snake_case key updated_at; the stage,
 * the grafting date and both counts are taken as plain strings and ints with no conversion here.
 */
data class QueenBatchDto(
    @SerializedName("id")
    val id: String,

    @SerializedName("apiaryId")
    val apiaryId: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("starterHiveNumber")
    val starterHiveNumber: Int?,

    @SerializedName("breederQueenId")
    val breederQueenId: String?,

    @SerializedName("stage")
    val stage: String,

    @SerializedName("graftedCount")
    val graftedCount: Int,

    @SerializedName("acceptedCount")
    val acceptedCount: Int,

    @SerializedName("graftingDate")
    val graftingDate: String,

    @SerializedName("templateName")
    val templateName: String,

    @SerializedName("breed")
    val breed: String? = null,

    @SerializedName("completedSteps")
    val completedSteps: String? = null,

    @SerializedName("updated_at")
    val updatedAt: String? = null,
)
