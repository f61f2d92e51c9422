/*
 * Declares the Room queries for the reorg_operations table: whole-row insert-or-replace and
 * update, delete by id, one-shot reads by id and by APPROVED status, and an observable per-apiary
 * list ordered by createdAt text, newest first.
 */
package com.norsavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ReorgDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOperation(operation: ReorgOperationEntity)

    @Update
    suspend fun updateOperation(operation: ReorgOperationEntity)

    @Query("SELECT * FROM reorg_operations WHERE apiaryId = :apiaryId ORDER BY createdAt DESC")
    fun getOperationsForApiaryFlow(apiaryId: String): Flow<List<ReorgOperationEntity>>

    @Query("SELECT * FROM reorg_operations WHERE id = :id LIMIT 1")
    suspend fun getOperationById(id: String): ReorgOperationEntity?

    @Query("SELECT * FROM reorg_operations WHERE status = 'APPROVED'")
    suspend fun getApprovedOperations(): List<ReorgOperationEntity>

    @Query("DELETE FROM reorg_operations WHERE id = :id")
    suspend fun deleteOperation(id: String)
}
