package com.norsavia.network

// ─── Confirmations ───────────────────────────────────────────────────────────

data class ConfirmationDto(
    val id: String? = null,
    val message: String? = null,
    val commands: List<Any>? = null,
    val conflict: Boolean = false
)
