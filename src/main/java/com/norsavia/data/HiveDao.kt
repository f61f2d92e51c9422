package com.norsavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HiveDao {
    /**
     * The Flow emits a fresh list each time the hives table changes.
     */
    @Query("SELECT * FROM hives WHERE apiaryId = :apiaryId AND status != 'MERGED' ORDER BY hiveNumber ASC")
    fun getHivesForApiary(apiaryId: String): Flow<List<HiveEntity>>

    @Query("SELECT * FROM hives WHERE apiaryId = :apiaryId")
    suspend fun getHivesForApiaryOnce(apiaryId: String): List<HiveEntity>

    @Query("SELECT * FROM hives WHERE id = :id LIMIT 1")
    fun getHiveById(id: String): Flow<HiveEntity?>

    @Query("SELECT * FROM hives WHERE id = :id LIMIT 1")
    suspend fun getHiveByIdOnce(id: String): HiveEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHives(hives: List<HiveEntity>)

    /**
     * Deletes every hive of the apiary, unlike deleteStaleHives, which keeps the listed ids.
     */
    @Query("DELETE FROM hives WHERE apiaryId = :apiaryId")
    suspend fun clearHives(apiaryId: String)

    /**
     * Removes local rows whose ids are absent from the server list for this apiary. Rows of other
     * apiaries are untouched.
     */
    @Query("DELETE FROM hives WHERE apiaryId = :apiaryId AND id NOT IN (:serverIds) AND locallyModifiedAt = 0")
    suspend fun deleteStaleHives(apiaryId: String, serverIds: List<String>)

    @Query("DELETE FROM hives WHERE id = :id")
    suspend fun deleteHiveById(id: String)

    /**
     * Matches the hive with this number in the given apiary only; other apiaries' hives of the same
     * number are left alone.
     */
    @Query("UPDATE hives SET queenStatus = :status, locallyModifiedAt = :now WHERE apiaryId = :apiaryId AND hiveNumber = :hiveNumber")
    suspend fun updateQueenStatus(apiaryId: String, hiveNumber: Int, status: String?, now: Long)

    /**
     * Sets both statuses and the modification time in one statement, so all three change together.
     * Like the queen-only update, it matches on number within the given apiary.
     */
    @Query("UPDATE hives SET status = :hiveStatus, queenStatus = :queenStatus, locallyModifiedAt = :now WHERE apiaryId = :apiaryId AND hiveNumber = :hiveNumber")
    suspend fun updateHiveQueenStatus(apiaryId: String, hiveNumber: Int, hiveStatus: String, queenStatus: String?, now: Long)

    /**
     * Only bumps the modification time and leaves all other columns as they are.
     */
    @Query("UPDATE hives SET locallyModifiedAt = :now WHERE id = :id")
    suspend fun updateLocallyModifiedAt(id: String, now: Long)
}
