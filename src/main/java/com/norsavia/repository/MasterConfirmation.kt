/*
 * Pairs an id with a list of untyped command maps and optional advice text.
 */
package com.norsavia.repository

data class MasterConfirmation(
    val id: String,
    val commands: List<Map<String, Any?>>,
    val advice: String? = null
)
