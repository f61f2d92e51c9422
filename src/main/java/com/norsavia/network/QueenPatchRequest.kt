/*
 * Holds optional queen fields for a partial update; each defaults to null, and stats carries raw
 * JSON.
 */
package com.norsavia.network

import com.google.gson.JsonElement

data class QueenPatchRequest(
    val status: String? = null,
    val hiveNumber: Int? = null,
    val acceptanceDate: String? = null,
    val breed: String? = null,
    val line: String? = null,
    val year: Int? = null,
    val markColor: String? = null,
    val stats: JsonElement? = null
)
