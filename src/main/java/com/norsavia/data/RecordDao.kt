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
     * Sorting is on the localTimestamp string, so chronological order holds only if its text sorts
     * the same way as time.
     */
    @Query("SELECT * FROM voice_records WHERE apiaryId = :apiaryId ORDER BY localTimestamp ASC")
    fun getRecordsByApiary(apiaryId: String): Flow<List<RecordEntity>>

    @Query("SELECT * FROM voice_records WHERE apiaryId = :apiaryId ORDER BY localTimestamp ASC")
    suspend fun getRecordsByApiaryOnce(apiaryId: String): List<RecordEntity>

    /**
     * Reinserting an existing id replaces the whole row, so fields left unset fall back to their
     * defaults.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: RecordEntity)

    @Delete
    suspend fun delete(record: RecordEntity)

    /**
     * This matches the stored SyncStatus text, so renaming the enum constant breaks the filter.
     */
    @Query("SELECT * FROM voice_records WHERE syncStatus = 'PENDING'")
    fun getPendingRecords(): Flow<List<RecordEntity>>

    @Query("SELECT * FROM voice_records WHERE syncStatus = 'PENDING'")
    suspend fun getPendingRecordsSync(): List<RecordEntity>

    @Update
    suspend fun update(record: RecordEntity)

    @Query("DELETE FROM voice_records WHERE apiaryId = :apiaryId")
    suspend fun clearRecords(apiaryId: String)

    /**
     * If several records share a path, only one is returned, with no order to pick which.
     */
    @Query("SELECT * FROM voice_records WHERE filePath = :path LIMIT 1")
    suspend fun getRecordByPathSync(path: String): RecordEntity?

    @Query("SELECT * FROM voice_records WHERE id = :id LIMIT 1")
    suspend fun getRecordByIdSync(id: String): RecordEntity?

    @Query("SELECT * FROM voice_records WHERE processingStatus IN ('RECORDED', 'UPLOADING', 'PROCESSING')")
    fun getActiveProcessingRecords(): Flow<List<RecordEntity>>

    /**
     * Unfinished or failed records from every apiary are included, but completed ones only for the
     * given apiary, all in local timestamp order.
     */
    @Query("SELECT r1.* FROM voice_records r1 WHERE (r1.processingStatus IN ('RECORDED', 'UPLOADING', 'PROCESSING', 'FAILED')) OR (r1.apiaryId = :apiaryId AND r1.processingStatus = 'COMPLETED') ORDER BY r1.localTimestamp ASC")
    fun getActiveRecordsCombined(apiaryId: String): Flow<List<RecordEntity>>

    /**
     * FAILED is left out here, unlike in getActiveRecordsCombined.
     */
    @Query("SELECT * FROM voice_records WHERE processingStatus IN ('RECORDED', 'UPLOADING', 'PROCESSING')")
    suspend fun getProcessingRecordsOnce(): List<RecordEntity>

    @Query("SELECT * FROM voice_records WHERE serverRecordId = :serverId LIMIT 1")
    suspend fun getRecordByServerId(serverId: String): RecordEntity?
}
