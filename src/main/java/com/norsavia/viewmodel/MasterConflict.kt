/*
 * Immutable value holding a record id, its command maps and a message.
 */
package com.norsavia.viewmodel

/**
 * Data-class equality compares all three fields, including every command map's entries.
 */
data class MasterConflict(
    val recordId: String,
    val commands: List<Map<String, Any?>>,
    val message: String
)
