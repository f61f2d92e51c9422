/*
 * Defines Room queries on the queen_batches table, keyed by apiaryId or id. Flow queries re-emit
 * when the table changes, while the Once variants return a single suspend snapshot. Inserts
 * replace rows with a matching primary key.
 */
package com.norsavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueenBatchDao {
    /**
     * Newest grafting date first.
     */
    @Query("SELECT * FROM queen_batches WHERE apiaryId = :apiaryId ORDER BY graftingDate DESC")
    fun getBatchesByApiary(apiaryId: String): Flow<List<QueenBatchEntity>>

    @Query("SELECT * FROM queen_batches WHERE apiaryId = :apiaryId")
    suspend fun getBatchesByApiaryOnce(apiaryId: String): List<QueenBatchEntity>

    @Query("SELECT * FROM queen_batches WHERE id = :id")
    fun getBatchById(id: String): Flow<QueenBatchEntity?>

    @Query("SELECT * FROM queen_batches WHERE id = :id")
    suspend fun getBatchByIdOnce(id: String): QueenBatchEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBatch(batch: QueenBatchEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBatches(batches: List<QueenBatchEntity>)

    /**
     * This keeps only the given ids for this apiary and leaves rows of other apiaries untouched.
     */
    @Query("DELETE FROM queen_batches WHERE apiaryId = :apiaryId AND id NOT IN (:serverIds)")
    suspend fun deleteStaleBatches(apiaryId: String, serverIds: List<String>)

    @Query("DELETE FROM queen_batches WHERE apiaryId = :apiaryId")
    suspend fun deleteAllBatchesForApiary(apiaryId: String)

    @Query("DELETE FROM queen_batches WHERE id = :id")
    suspend fun deleteBatchById(id: String)
}
