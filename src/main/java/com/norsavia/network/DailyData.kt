/*
 * Gson fills each list from the JSON array named in its SerializedName key, for example
 * temperature_2m_max into maxTemps and weathercode into weatherCodes.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName

data class DailyData(
    @SerializedName("time") val time: List<String>,
    @SerializedName("weathercode") val weatherCodes: List<Int>,
    @SerializedName("temperature_2m_max") val maxTemps: List<Double>,
    @SerializedName("temperature_2m_min") val minTemps: List<Double>
)
