/*
 * Gson model of one apiary; each property is read from and written to the JSON key named in its
 * annotation.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

data class ApiaryDto(
    @SerializedName("id")             val id: String,
    @SerializedName("name")           val name: String,
    @SerializedName("latitude")       val latitude: Double?,
    @SerializedName("longitude")      val longitude: Double?,
    @SerializedName("seasonalSummary") val seasonalSummary: String?,
    @SerializedName("updatedAt")      val updatedAt: String? = null
)
