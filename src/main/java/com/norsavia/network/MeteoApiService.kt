/*
 * The defaults ask for the current weather, three daily fields and the location's own timezone, so
 * a caller passes only the coordinates.
 */
package com.norsavia.network

import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** The Open-Meteo forecast call: current weather and the daily outlook for a point. */
interface MeteoApiService {
    /**
     * Retrofit's Response keeps a non-2xx reply as a value to be checked, not an exception.
     */
    @GET("v1/forecast")
    suspend fun getForecast(
        @Query("latitude") lat: Double,
        @Query("longitude") lon: Double,
        @Query("current_weather") currentWeather: Boolean = true,
        @Query("daily") daily: String = "weathercode,temperature_2m_max,temperature_2m_min",
        @Query("timezone") timezone: String = "auto"
    ): Response<MeteoResponse>
}

/**
 * If a block is missing from the reply, its field parses as null.
 */
data class MeteoResponse(
    @SerializedName("current_weather") val currentWeather: CurrentWeather?,
    @SerializedName("daily") val daily: DailyData?
)
