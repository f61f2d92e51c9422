/*
 * Room access to the queens table. Flow queries re-emit whenever the table changes, and the
 * suspend Once variants read a single time. Inserts replace a row that has the same id.
 * clearQueens and deleteStaleQueens prune the rows of one apiary.
 */
package com.norsavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueenDao {
    /**
     * Only active statuses count. LIMIT 1 returns one arbitrary match when several queens share a
     * hive. Unlike getQueenByHiveNumberOnce, this query ignores the apiary.
     */
    @Query("SELECT * FROM queens WHERE hiveNumber = :hiveNumber AND status IN ('LAYING', 'VIRGIN', 'LIVE', 'QUEEN_CELL') LIMIT 1")
    fun getQueenByHiveNumber(hiveNumber: Int): Flow<QueenEntity?>

    @Query("SELECT * FROM queens WHERE id = :queenId")
    fun getQueenById(queenId: String): Flow<QueenEntity?>

    /**
     * Reads the row once and returns null when no row has this id.
     */
    @Query("SELECT * FROM queens WHERE id = :queenId")
    suspend fun getQueenByIdOnce(queenId: String): QueenEntity?

    @Query("SELECT * FROM queens WHERE apiaryId = :apiaryId AND hiveNumber = :hiveNumber AND status IN ('LAYING', 'VIRGIN', 'LIVE', 'QUEEN_CELL') LIMIT 1")
    suspend fun getQueenByHiveNumberOnce(apiaryId: String, hiveNumber: Int): QueenEntity?

    @Query("SELECT * FROM queens")
    fun getAllQueens(): Flow<List<QueenEntity>>

    @Query("SELECT * FROM queens WHERE apiaryId = :apiaryId")
    suspend fun getQueensForApiaryOnce(apiaryId: String): List<QueenEntity>

    /**
     * REPLACE deletes the conflicting row and reinserts it, so every column comes from the passed
     * entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertQueen(queen: QueenEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertQueens(queens: List<QueenEntity>)

    @Query("DELETE FROM queens WHERE apiaryId = :apiaryId")
    suspend fun clearQueens(apiaryId: String)

    @Query("SELECT * FROM queens WHERE apiaryId = :apiaryId")
    fun getQueensForApiary(apiaryId: String): Flow<List<QueenEntity>>

    /**
     * Passing null clears the hive number.
     */
    @Query("UPDATE queens SET hiveNumber = :hiveNumber WHERE id = :queenId")
    suspend fun updateHiveNumber(queenId: String, hiveNumber: Int?)

    /**
     * Deletes the rows of this apiary whose id is not in serverIds. Rows of other apiaries stay.
     */
    @Query("DELETE FROM queens WHERE apiaryId = :apiaryId AND id NOT IN (:serverIds)")
    suspend fun deleteStaleQueens(apiaryId: String, serverIds: List<String>)

    @Query("DELETE FROM queens WHERE id = :id")
    suspend fun deleteQueenById(id: String)

    /**
     * Changes only these three columns and returns the number of rows updated, which is 0 for an
     * unknown id.
     */
    @Query("UPDATE queens SET status = :status, hiveId = :hiveId, acceptanceDate = :acceptanceDate WHERE id = :queenId")
    suspend fun updateSelective(queenId: String, status: String, hiveId: String?, acceptanceDate: String?): Int

    /**
     * Sets only locallyModifiedAt and leaves every other column as it is.
     */
    @Query("UPDATE queens SET locallyModifiedAt = :timestamp WHERE id = :queenId")
    suspend fun updateLocallyModifiedAt(queenId: String, timestamp: Long)
}
