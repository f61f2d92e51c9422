package com.norsavia.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Fetches weather for the current apiary when it has coordinates.
 */
class ApiaryWeatherCollector(
    private val viewModel: com.norsavia.viewmodel.ApiaryViewModel
) : FlowCollector<com.norsavia.data.ApiaryEntity?> {
    override suspend fun emit(value: com.norsavia.data.ApiaryEntity?) {
        // A null apiary triggers no weather fetch; one missing either coordinate clears the weather.
        value?.let { apiary ->
            if (apiary.latitude != null && apiary.longitude != null) {
                // Runs on every emission of the same apiary, so each update refetches weather.
                viewModel.fetchWeather(apiary.latitude, apiary.longitude)
            } else viewModel.clearWeather()
        }
    }
}
