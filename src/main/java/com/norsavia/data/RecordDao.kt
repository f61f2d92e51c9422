/*
 * Room queries over the records table, filtered by apiary, syncStatus and the free-text
 * processingStatus. Queries returning a Flow emit again whenever the records table changes, while
 * the suspend ones read a single snapshot, so callers choose between observing and polling.
 */
package com.norsavia.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordDao {
    /**
     * Newest first; localTimestamp is text, so the order comes from string comparison, not from
     * parsed times.
     */
    @Query("SELECT * FROM records WHERE apiaryId = :apiaryId ORDER BY localTimestamp DESC")
    fun getRecordsByApiary(apiaryId: String): Flow<List<RecordEntity>>

    @Query("SELECT * FROM records WHERE apiaryId = :apiaryId")
    suspend fun getRecordsByApiaryOnce(apiaryId: String): List<RecordEntity>

    /**
     * A row with the same id is replaced, so inserting again overwrites every field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: RecordEntity)

    /**
     * Rows are matched by primary key id; the other fields play no part.
     */
    @Delete
    suspend fun delete(record: RecordEntity)

    /**
     * Oldest first, and unlike getPendingRecordsSync this still lists DONE or CANCELLED records.
     */
    @Query("SELECT * FROM records WHERE syncStatus = 'SYNCING' ORDER BY localTimestamp ASC")
    fun getPendingRecords(): Flow<List<RecordEntity>>

    /**
     * The IS NULL branch is needed because a NULL processingStatus makes both != tests NULL in
     * SQL, which would drop unprocessed records from the queue.
     */
    @Query("SELECT * FROM records WHERE syncStatus = 'SYNCING' AND (processingStatus IS NULL OR (processingStatus != 'CANCELLED' AND processingStatus != 'DONE')) ORDER BY localTimestamp ASC")
    suspend fun getPendingRecordsSync(): List<RecordEntity>

    @Update
    suspend fun update(record: RecordEntity)

    @Query("DELETE FROM records WHERE apiaryId = :apiaryId")
    suspend fun clearRecords(apiaryId: String)

    /**
     * If several rows share a path, which one comes back is unspecified.
     */
    @Query("SELECT * FROM records WHERE filePath = :path LIMIT 1")
    suspend fun getRecordByPathSync(path: String): RecordEntity?

    @Query("SELECT * FROM records WHERE id = :id")
    suspend fun getRecordByIdSync(id: String): RecordEntity?

    @Query("SELECT * FROM records WHERE processingStatus = 'PROCESSING' OR processingStatus = 'NEEDS_CONFIRMATION' OR processingStatus = 'ERROR' OR syncStatus = 'ERROR'")
    fun getActiveProcessingRecords(): Flow<List<RecordEntity>>

    /**
     * The apiary's records still syncing or processing, awaiting confirmation or failed, newest
     * first.
     */
    @Query("SELECT * FROM records WHERE apiaryId = :apiaryId AND (syncStatus = 'SYNCING' OR syncStatus = 'ERROR' OR processingStatus = 'PROCESSING' OR processingStatus = 'NEEDS_CONFIRMATION' OR processingStatus = 'ERROR') ORDER BY localTimestamp DESC")
    fun getActiveRecordsCombined(apiaryId: String): Flow<List<RecordEntity>>

    /**
     * Only PROCESSING records, of every apiary.
     */
    @Query("SELECT * FROM records WHERE processingStatus = 'PROCESSING'")
    suspend fun getProcessingRecordsOnce(): List<RecordEntity>

    @Query("SELECT * FROM records WHERE serverRecordId = :serverId LIMIT 1")
    suspend fun getRecordByServerId(serverId: String): RecordEntity?
}
