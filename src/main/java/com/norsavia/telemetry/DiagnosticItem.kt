package com.norsavia.telemetry

/**
 * Holds one named check result: a pass or fail flag plus a message.
 */
data class DiagnosticItem(
    val title: String,
    val isOk: Boolean,
    val message: String
)
