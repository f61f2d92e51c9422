package com.norsavia.repository

import android.util.Log
import com.norsavia.data.RecordMode
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Returns Unit on completion and the value of the logging call on an exception, so callers cannot
 * tell success from failure by the result.
 */
internal suspend fun OfflineRepository.uploadVoiceRecord(
    filePath: String,
    mode: RecordMode,
    apiaryId: String,
    localTimestamp: String
): Any {
    val file = File(filePath)
    // The file is read only when the request body is written, so a missing path surfaces as an
    // exception inside the try below.
    val requestFile = file.asRequestBody("audio/ogg".toMediaTypeOrNull())
    val body = MultipartBody.Part.createFormData("audio", file.name, requestFile)
    
    // Plain-text form fields of the multipart request
    val modeBody = mode.name.toRequestBody("text/plain".toMediaTypeOrNull())
    val apiaryBody = apiaryId.toRequestBody("text/plain".toMediaTypeOrNull())
    val timestampBody = localTimestamp.toRequestBody("text/plain".toMediaTypeOrNull())
    
    return try {
        val response = api.uploadRecord(
            body,
            modeBody,
            apiaryBody,
            timestampBody,
            null,
            localTimestamp
        )
        if (response.isSuccessful) {
            Log.d("API", "Record uploaded successfully: ${response.body()?.recordId}")
        }
        // Reached for non-success responses too; only success is logged.
        Unit
    } catch (e: Exception) {
        Log.e("API", "Upload failed", e)
    }
}
