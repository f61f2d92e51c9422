/*
 * Immutable value pairing a name with an optional amount and unit.
 */
package com.norsavia.viewmodel

/**
 * Amount and unit are nullable independently, so either may be missing.
 */
data class PlannedMaterialUiModel(
    val name: String,
    val amount: Double?,
    val unit: String?
)
