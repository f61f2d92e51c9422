/*
 * Reports an upload's success; recordId and mode are nullable, success is not.
 */
package com.norsavia.network

data class UploadResponse(
    val success: Boolean,
    val recordId: String?,
    val mode: String?
)
