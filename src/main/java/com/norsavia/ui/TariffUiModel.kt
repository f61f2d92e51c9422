package com.norsavia.ui

/**
 * UI-модель тарифа
 */
data class TariffUiModel(
    val code: String,
    val name: String,
    val priceRub: Int,
    val hivesLimit: String,
    val features: List<String>,
    val isHighlighted: Boolean = false,
    val badgeText: String? = null
)
