package com.norsavia.ui

/**
 * UI-модель задачи (inspectionId + номер улья + текст + дата +
 * статус выполнения + материалы в JSON).
 */
data class TaskItem(
    val inspectionId: String,
    val hiveNumber: Int,
    val text: String,
    val date: String,
    val completed: Boolean,
    val materialsJson: String
)
