/*
 * Room access to the apiaries table: the Flow queries emit again whenever the table changes, while
 * the suspend Once variants read a single snapshot.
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
interface ApiaryDao {
    @Query("SELECT * FROM apiaries ORDER BY name ASC")
    fun getAllApiaries(): Flow<List<ApiaryEntity>>

    @Query("SELECT * FROM apiaries ORDER BY name ASC")
    suspend fun getAllApiariesOnce(): List<ApiaryEntity>

    @Query("SELECT * FROM apiaries WHERE id = :id")
    fun getApiaryById(id: String): Flow<ApiaryEntity?>

    @Query("SELECT * FROM apiaries WHERE id = :id")
    suspend fun getApiaryByIdOnce(id: String): ApiaryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(apiary: ApiaryEntity)

    /**
     * A row with the same id stays untouched, unlike insert(), which replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(apiary: ApiaryEntity)

    @Update
    suspend fun update(apiary: ApiaryEntity)

    @Delete
    suspend fun delete(apiary: ApiaryEntity)

    /**
     * deleteApiary and deleteById run the same statement.
     */
    @Query("DELETE FROM apiaries WHERE id = :id")
    suspend fun deleteApiary(id: String)

    @Query("DELETE FROM apiaries WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Only the two coordinate columns change; an unknown id updates no row.
     */
    @Query("UPDATE apiaries SET latitude = :lat, longitude = :lon WHERE id = :id")
    suspend fun updateCoordinates(id: String, lat: Double, lon: Double)
}
