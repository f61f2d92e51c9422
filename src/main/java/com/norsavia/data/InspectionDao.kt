/*
 * Reads and writes the inspections table through Room. Observable queries return Flow, and
 * one-shot reads and writes are suspend functions. The per-hive queries share one filter that
 * matches an inspection by its own hiveNumber, by hiveNumber 0, or by hiveNumber -1 plus a text
 * search of the observations JSON.
 */
package com.norsavia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** An inspection belongs to a hive by its number, to every hive with number 0, or, with number -1,
 * to the hives its observations list under "targetHives". */
private const val HIVE_TARGETS_BY_NUMBER =
    "observations LIKE '%\"targetHives\":%[' || :hiveNumber || ',%' OR observations LIKE '%\"targetHives\":%,' || :hiveNumber || ',%' OR " +
    "observations LIKE '%\"targetHives\":%,' || :hiveNumber || ']%' OR observations LIKE '%\"targetHives\":%[' || :hiveNumber || ']%' OR " +
    "observations LIKE '%\"targetHives\":%[ ' || :hiveNumber || ',%' OR observations LIKE '%\"targetHives\":%, ' || :hiveNumber || ',%' OR " +
    "observations LIKE '%\"targetHives\":%, ' || :hiveNumber || ' ]%' OR observations LIKE '%\"targetHives\":%[ ' || :hiveNumber || ' ]%'"
/**
 * The patterns in HIVE_TARGETS_BY_NUMBER accept the number only right after "[" or ",", with an
 * optional space, and before "," or "]". For hiveNumber 5, "[2,5]" matches via ",5]", while
 * "[2,15]" fails every pattern.
 */
private const val HIVE_FILTER_BY_NUMBER =
    "hiveNumber = :hiveNumber OR hiveNumber = 0 OR (hiveNumber = -1 AND ($HIVE_TARGETS_BY_NUMBER))"
/**
 * This is the same filter as HIVE_FILTER_BY_NUMBER, written against :hiveNum because Room binds
 * each query parameter by the method argument's name.
 */
private const val HIVE_FILTER_BY_NUM = "hiveNumber = :hiveNum OR hiveNumber = 0 OR (hiveNumber = -1 AND (observations LIKE '%\"targetHives\":%[' || :hiveNum || ',%' OR " +
    "observations LIKE '%\"targetHives\":%,' || :hiveNum || ',%' OR observations LIKE '%\"targetHives\":%,' || :hiveNum || ']%' OR " +
    "observations LIKE '%\"targetHives\":%[' || :hiveNum || ']%' OR observations LIKE '%\"targetHives\":%[ ' || :hiveNum || ',%' OR " +
    "observations LIKE '%\"targetHives\":%, ' || :hiveNum || ',%' OR observations LIKE '%\"targetHives\":%, ' || :hiveNum || ' ]%' OR " +
    "observations LIKE '%\"targetHives\":%[ ' || :hiveNum || ' ]%'))"

@Dao
interface InspectionDao {
    /**
     * Ordering follows the text of date, since date is a String column.
     */
    @Query("SELECT * FROM inspections WHERE ${HIVE_FILTER_BY_NUMBER} ORDER BY date DESC")
    fun getAllInspectionsForHive(hiveNumber: Int): Flow<List<InspectionEntity>>

    @Query("SELECT * FROM inspections WHERE ${HIVE_FILTER_BY_NUMBER} ORDER BY date DESC LIMIT 1")
    fun getLatestInspectionForHive(hiveNumber: Int): Flow<InspectionEntity?>

    /**
     * With REPLACE, a row whose id is already stored is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInspections(inspections: List<InspectionEntity>)

    @Query("SELECT * FROM inspections ORDER BY date DESC")
    fun getAllInspections(): Flow<List<InspectionEntity>>

    @Query("SELECT * FROM inspections ORDER BY date DESC")
    suspend fun getAllInspectionsOnce(): List<InspectionEntity>

    @Query("DELETE FROM inspections")
    suspend fun clearAllInspections()

    /**
     * Both steps run in one transaction, so the table is never left cleared without the new rows.
     * An empty list leaves the table empty.
     */
    @Transaction
    suspend fun clearAndInsert(inspections: List<InspectionEntity>) {
        clearAllInspections()
        insertInspections(inspections)
    }

    @Query("SELECT * FROM inspections WHERE id = :id")
    suspend fun getInspectionByIdOnce(id: String): InspectionEntity?

    @Query("SELECT * FROM inspections WHERE id = :id")
    fun getInspectionById(id: String): Flow<InspectionEntity?>

    /**
     * This is an insert with REPLACE, so an id not yet stored adds a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateInspection(inspection: InspectionEntity)

    @Query("DELETE FROM inspections WHERE id = :inspectionId")
    suspend fun deleteInspection(inspectionId: String)

    /**
     * This matches hiveNumber exactly, so inspections with 0 or -1 that the read filter shows for
     * this hive are not deleted.
     */
    @Query("DELETE FROM inspections WHERE hiveNumber = :hiveNumber")
    suspend fun deleteInspectionsForHive(hiveNumber: Int)

    /**
     * The limit counts inspections across all hives, newest date text first.
     */
    @Query("SELECT * FROM inspections ORDER BY date DESC LIMIT :limit")
    fun getRecentInspections(limit: Int): Flow<List<InspectionEntity>>

    @Query("SELECT * FROM inspections WHERE ${HIVE_FILTER_BY_NUM} ORDER BY date DESC LIMIT 1")
    fun getLastInspectionForHive(hiveNum: Int): Flow<InspectionEntity?>
}
