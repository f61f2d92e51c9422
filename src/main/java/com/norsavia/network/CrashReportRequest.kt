/*
 * Crash report payload in which every field has a default, so only userId may stay null.
 */
package com.norsavia.network

data class CrashReportRequest(
    val userId: String? = null,
    val appVersion: String = "2.0.0",
    val deviceInfo: String = "",
    val errorMessage: String = "",
    val stackTrace: String = ""
)
