package com.norsavia.network

/**
 * Обёртка ответа API.
 * Большинство эндпоинтов возвращают {"success": bool, "data": ..., "message": string?}.
 * Параметр T — тип данных внутри поля "data".
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T,
    val message: String? = null
)
