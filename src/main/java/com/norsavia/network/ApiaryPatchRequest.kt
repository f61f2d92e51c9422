/*
 * Body for a partial apiary update: every field defaults to null, so a caller sets only the values
 * it changes.
 */
package com.norsavia.network

data class ApiaryPatchRequest(
    val name: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
