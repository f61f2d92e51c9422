/*
 * Describes a version check result; releaseNotes is the only nullable field.
 */
package com.norsavia.network

data class VersionCheckResponse(
    val success: Boolean,
    val hasUpdate: Boolean,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val releaseNotes: String?,
    val isMandatory: Boolean
)
