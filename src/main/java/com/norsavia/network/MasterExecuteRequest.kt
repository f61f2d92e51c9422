/*
 * Gson serialises each command of any type by its runtime fields; historyRecordId may be null.
 */
package com.norsavia.network

data class MasterExecuteRequest(
    val apiaryId: String,
    val commands: List<Any>,
    val historyRecordId: String?
)
