/*
 * Display data for one material entry, with its amount kept as text rather than a number.
 */
package com.norsavia.presentation.works

data class MaterialItemUiModel(
    val name: String,
    val amount: String,
    val unit: String,
    val hiveNumber: Int,
    val category: String
)
