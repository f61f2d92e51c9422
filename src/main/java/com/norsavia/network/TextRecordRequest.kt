/*
 * Groups a transcript with its mode, apiary and timestamp; only context is optional.
 */
package com.norsavia.network

data class TextRecordRequest(
    val transcript: String,
    val mode: String,
    val apiaryId: String,
    val localTimestamp: String,
    val context: String? = null
)
