package com.norsavia.network

// ─── Auth ────────────────────────────────────────────────────────────────────

data class AuthDto(
    val success: Boolean,
    val token: String?,
    val apiaryId: String?,
    val message: String?
)
