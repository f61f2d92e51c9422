/*
 * Holds a success flag plus an optional message and error text.
 */
package com.norsavia.network

data class SimpleResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)
