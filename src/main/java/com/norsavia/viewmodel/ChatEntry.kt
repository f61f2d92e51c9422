/*
 * Holds one entry's id, text, role and timestamp; status defaults to null.
 */
package com.norsavia.viewmodel

data class ChatEntry(
    val id: String,
    val text: String,
    val role: String,
    val timestamp: String,
    val status: String? = null
)
