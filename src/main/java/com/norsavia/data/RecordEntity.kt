package com.norsavia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * processingStatus is plain text, compared in queries against RECORDED, UPLOADING, PROCESSING,
 * FAILED and COMPLETED.
 */
@Entity(tableName = "voice_records")
data class RecordEntity(
    @PrimaryKey val id: String,
    val apiaryId: String,
    val filePath: String,
    val localTimestamp: String,
    val syncStatus: SyncStatus,
    val mode: RecordMode = RecordMode.INSPECTION,
    val serverRecordId: String? = null,
    val processingStatus: String? = null,
    val transcript: String? = null,
    val answer: String? = null,
    val triggerCommand: String? = null
)
