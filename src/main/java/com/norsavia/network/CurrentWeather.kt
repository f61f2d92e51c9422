/*
 * Gson maps the JSON key weathercode onto weatherCode through its SerializedName; temperature and
 * time keep their names.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

data class CurrentWeather(
    @SerializedName("temperature") val temperature: Double,
    @SerializedName("weathercode") val weatherCode: Int,
    @SerializedName("time") val time: String
)
