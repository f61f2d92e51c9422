/*
 * One row of the records table, tied to its apiary by a foreign key on apiaryId, which is indexed
 * for the per-apiary queries. syncStatus is a typed enum, while processingStatus, serverRecordId,
 * transcript, answer and triggerCommand default to null.
 */
package com.norsavia.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * processingStatus is plain text, compared in queries against PROCESSING, NEEDS_CONFIRMATION,
 * ERROR, DONE and CANCELLED.
 */
@Entity(
    tableName = "records",
    foreignKeys = [ForeignKey(entity = ApiaryEntity::class, parentColumns = ["id"], childColumns = ["apiaryId"])],
    indices = [Index("apiaryId")]
)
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
