/*
 * Reports a record's id and status; transcript and answer may be null.
 */
package com.norsavia.network

data class RecordStatusDto(
    val id: String,
    val status: String,
    val transcript: String?,
    val answer: String?
)
