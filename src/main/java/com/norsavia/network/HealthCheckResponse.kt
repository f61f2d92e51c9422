/*
 * Health check reply in which only success is required; status and timestamp default to null.
 */
package com.norsavia.network

data class HealthCheckResponse(
    val success: Boolean,
    val status: String? = null,
    val timestamp: String? = null
)
