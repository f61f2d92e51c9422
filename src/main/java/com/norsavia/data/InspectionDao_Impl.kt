/*
 * Maps the `inspections` table to `InspectionEntity` objects and back, on one shared
 * `RoomDatabase`. Writes go through one insert adapter that replaces conflicting rows. Reads
 * prepare a SQL statement, bind its arguments, find each column's index by name and build one
 * entity per row; a `finally` block always closes the statement. Queries that return `Flow` watch
 * the `inspections` table and run again after every change to it, while the suspend `Once`
 * variants read a single snapshot. The hive queries share one filter that also matches rows with
 * hive number 0, and rows with hive number -1 whose observations text lists the hive.
 */
package com.norsavia.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint", "DEPRECATION")
public class InspectionDao_Impl(
  private val __db: RoomDatabase,
) : InspectionDao {
  /**
   * Shared by `insertInspections` and `updateInspection`, so single and batch writes use the same
   * SQL and the same column binding.
   */
  private val __insertAdapterOfInspectionEntity: EntityInsertAdapter<InspectionEntity> = object :
      EntityInsertAdapter<InspectionEntity>() {
    // `OR REPLACE` means an incoming row that breaks a uniqueness constraint deletes the
    // conflicting row and takes its place, instead of failing. A write never throws for a
    // duplicate, and the old row's values are lost entirely, not merged.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `inspections` (`id`,`hiveNumber`,`date`,`transcription`,`observations`,`observationQuotes`,`completedTasks`,`plannedTasks`,`materials`,`plannedMaterials`,`locallyModifiedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers 1 to 11 follow the column order in `createQuery`. Adding, removing or
    // reordering a column means changing both places together, or values land in the wrong
    // columns.
    protected override fun bind(statement: SQLiteStatement, entity: InspectionEntity) {
      statement.bindText(1, entity.id)
      // SQLite stores integers as 64-bit, so the `Int` is widened on write and narrowed again with
      // `toInt()` in every reader.
      statement.bindLong(2, entity.hiveNumber.toLong())
      statement.bindText(3, entity.date)
      statement.bindText(4, entity.transcription)
      statement.bindText(5, entity.observations)
      statement.bindText(6, entity.observationQuotes)
      statement.bindText(7, entity.completedTasks)
      statement.bindText(8, entity.plannedTasks)
      statement.bindText(9, entity.materials)
      statement.bindText(10, entity.plannedMaterials)
      statement.bindLong(11, entity.locallyModifiedAt)
    }
  }

  /**
   * Runs read-write inside a transaction, so the whole list is written or, if one row fails, none
   * of it is. An empty list writes nothing. Within the list, a later entity that conflicts with an
   * earlier one replaces it.
   */
  public override suspend fun insertInspections(inspections: List<InspectionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInspectionEntity.insert(_connection, inspections)
  }

  /**
   * Uses the same `INSERT OR REPLACE` as the batch insert, so it acts as an upsert. If no row
   * conflicts with the entity, it is inserted as a new row rather than being ignored.
   */
  public override suspend fun updateInspection(inspection: InspectionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInspectionEntity.insert(_connection, inspection)
  }

  /**
   * `super@InspectionDao_Impl` calls the body that the `InspectionDao` interface itself defines
   * for this method. Wrapping it in `performInTransactionSuspending` makes every database call in
   * that body commit together, or roll back together if any of them throws. Observers of the table
   * therefore never see a half-finished state.
   */
  public override suspend fun clearAndInsert(inspections: List<InspectionEntity>): Unit =
      performInTransactionSuspending(__db) {
    super@InspectionDao_Impl.clearAndInsert(inspections)
  }

  /**
   * Returns up to `limit` rows, newest first by the `date` column. For example, with 12 stored
   * rows and `limit` = 5, each emission holds the 5 rows whose `date` text sorts highest. A
   * `limit` of 0 gives an empty list. In SQLite a negative `LIMIT` means no limit.
   */
  public override fun getRecentInspections(limit: Int): Flow<List<InspectionEntity>> {
    val _sql: String = "SELECT * FROM inspections ORDER BY date DESC LIMIT ?"
    // `createFlow` runs the block once on collection and again each time the `inspections` table
    // is invalidated by a write. Each emission is a newly built list. The `false` argument means
    // the read does not open a transaction.
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `date` is written with `bindText`, so `ORDER BY date DESC` compares strings character by
        // character. Chronological order holds only if the date text sorts that way.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Indexes are looked up by name in the `SELECT *` result, so the table's physical column
        // order does not matter. A missing column throws here, before any row is read, and the
        // `finally` block still closes the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: MutableList<InspectionEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last one. A table with
        // no rows yields an empty list, not null.
        while (_stmt.step()) {
          val _item: InspectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          // Narrows the stored 64-bit value back to `Int`. Values written by `bind` came from an
          // `Int`, so they round-trip unchanged.
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _item =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the prepared statement even when mapping throws, so a
        // failing emission does not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as `getRecentInspections`, but with no `LIMIT`. Every row is emitted on each
   * table change, newest `date` text first.
   */
  public override fun getAllInspections(): Flow<List<InspectionEntity>> {
    val _sql: String = "SELECT * FROM inspections ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: MutableList<InspectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InspectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _item =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read for suspend callers: it returns the current rows once and does not observe
   * later changes.
   */
  public override suspend fun getAllInspectionsOnce(): List<InspectionEntity> {
    val _sql: String = "SELECT * FROM inspections ORDER BY date DESC"
    // The arguments mark the work as read-only (`true`) and run it outside a transaction
    // (`false`), the reverse of the write methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: MutableList<InspectionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InspectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _item =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the row whose `id` equals the argument, or null while no such row exists. It emits again
   * after any change to the table, so a later insert turns null into an entity and a delete turns
   * it back to null.
   */
  public override fun getInspectionById(id: String): Flow<InspectionEntity?> {
    val _sql: String = "SELECT * FROM inspections WHERE id = ?"
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // Only the first row is read. If the query returned several rows, the rest are ignored. No
        // row at all gives null.
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot form of `getInspectionById`. It returns null when the id is absent and does not watch
   * for changes.
   */
  public override suspend fun getInspectionByIdOnce(id: String): InspectionEntity? {
    val _sql: String = "SELECT * FROM inspections WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the single newest row that belongs to `hiveNum` under the shared hive filter, or null
   * when none match. The result can be a row stored under hive 0, or under hive -1 naming several
   * hives, rather than one stored under `hiveNum` itself, if its `date` text sorts higher.
   */
  public override fun getLastInspectionForHive(hiveNum: Int): Flow<InspectionEntity?> {
    // A row matches if its hive number equals the argument, if its hive number is 0 (for every
    // argument), or if its hive number is -1 and its observations text contains `"targetHives":`
    // followed later by the number inside a list. The eight `LIKE` patterns cover the number as
    // first, middle, last or only element, written without spaces or with one space after `[` or
    // `,`. For hive 3, the text `[1,3,5]` matches `,3,`, and `[3]` matches `[3]`. The delimiter
    // required on each side means `[13,23]` does not match 3.
    val _sql: String = """
        |
        |        SELECT * FROM inspections 
        |        WHERE hiveNumber = ? 
        |           OR hiveNumber = 0 
        |           OR (hiveNumber = -1 AND (
        |               observations LIKE '%"targetHives":%[' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%,' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%,' || ? || ']%' OR 
        |               observations LIKE '%"targetHives":%[' || ? || ']%' OR
        |               observations LIKE '%"targetHives":%[ ' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%, ' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%, ' || ? || ' ]%' OR
        |               observations LIKE '%"targetHives":%[ ' || ? || ' ]%'
        |           ))
        |        ORDER BY date DESC LIMIT 1
        |    
        """.trimMargin()
    // Watches the `inspections` table, so any write re-runs this filtered query and emits the new
    // newest match.
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // All nine placeholders get the same hive number: one for the direct comparison and eight
        // for the patterns. The `||` operator turns the integer into text inside each pattern.
        // Changing the number of patterns means changing these bindings to match.
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        _argIndex = 9
        _stmt.bindLong(_argIndex, hiveNum.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same SQL, with the same bindings, as `getLastInspectionForHive`, so both return the
   * same row for the same number.
   */
  public override fun getLatestInspectionForHive(hiveNumber: Int): Flow<InspectionEntity?> {
    val _sql: String = """
        |
        |        SELECT * FROM inspections 
        |        WHERE hiveNumber = ? 
        |           OR hiveNumber = 0 
        |           OR (hiveNumber = -1 AND (
        |               observations LIKE '%"targetHives":%[' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%,' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%,' || ? || ']%' OR 
        |               observations LIKE '%"targetHives":%[' || ? || ']%' OR
        |               observations LIKE '%"targetHives":%[ ' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%, ' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%, ' || ? || ' ]%' OR
        |               observations LIKE '%"targetHives":%[ ' || ? || ' ]%'
        |           ))
        |        ORDER BY date DESC LIMIT 1
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 9
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: InspectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same hive filter as the two single-row queries, but with no `LIMIT`. Every matching row is
   * emitted, newest `date` text first, including all hive-0 rows and every hive -1 row whose
   * `targetHives` text lists the number.
   */
  public override fun getAllInspectionsForHive(hiveNumber: Int): Flow<List<InspectionEntity>> {
    // Only the missing `LIMIT 1` separates this SQL from the single-row hive queries. A change to
    // the filter should be made in all three strings.
    val _sql: String = """
        |
        |        SELECT * FROM inspections 
        |        WHERE hiveNumber = ? 
        |           OR hiveNumber = 0 
        |           OR (hiveNumber = -1 AND (
        |               observations LIKE '%"targetHives":%[' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%,' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%,' || ? || ']%' OR 
        |               observations LIKE '%"targetHives":%[' || ? || ']%' OR
        |               observations LIKE '%"targetHives":%[ ' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%, ' || ? || ',%' OR 
        |               observations LIKE '%"targetHives":%, ' || ? || ' ]%' OR
        |               observations LIKE '%"targetHives":%[ ' || ? || ' ]%'
        |           ))
        |        ORDER BY date DESC
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("inspections")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _argIndex = 9
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfObservationQuotes: Int = getColumnIndexOrThrow(_stmt, "observationQuotes")
        val _columnIndexOfCompletedTasks: Int = getColumnIndexOrThrow(_stmt, "completedTasks")
        val _columnIndexOfPlannedTasks: Int = getColumnIndexOrThrow(_stmt, "plannedTasks")
        val _columnIndexOfMaterials: Int = getColumnIndexOrThrow(_stmt, "materials")
        val _columnIndexOfPlannedMaterials: Int = getColumnIndexOrThrow(_stmt, "plannedMaterials")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: MutableList<InspectionEntity> = mutableListOf()
        // Collects every match. An empty list means no direct, hive-0 or listed hive -1 rows were
        // found.
        while (_stmt.step()) {
          val _item: InspectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTranscription: String
          _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          val _tmpObservations: String
          _tmpObservations = _stmt.getText(_columnIndexOfObservations)
          val _tmpObservationQuotes: String
          _tmpObservationQuotes = _stmt.getText(_columnIndexOfObservationQuotes)
          val _tmpCompletedTasks: String
          _tmpCompletedTasks = _stmt.getText(_columnIndexOfCompletedTasks)
          val _tmpPlannedTasks: String
          _tmpPlannedTasks = _stmt.getText(_columnIndexOfPlannedTasks)
          val _tmpMaterials: String
          _tmpMaterials = _stmt.getText(_columnIndexOfMaterials)
          val _tmpPlannedMaterials: String
          _tmpPlannedMaterials = _stmt.getText(_columnIndexOfPlannedMaterials)
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _item =
              InspectionEntity(_tmpId,_tmpHiveNumber,_tmpDate,_tmpTranscription,_tmpObservations,_tmpObservationQuotes,_tmpCompletedTasks,_tmpPlannedTasks,_tmpMaterials,_tmpPlannedMaterials,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by exact `id` inside a write transaction. An id that matches nothing deletes nothing
   * and raises no error. Flows that observe the table still re-run after the write.
   */
  public override suspend fun deleteInspection(inspectionId: String): Unit {
    val _sql: String = "DELETE FROM inspections WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, inspectionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only rows whose stored hive number equals the argument exactly. Rows under hive 0, and
   * hive -1 rows that name this hive in their observations, are kept, even though the hive queries
   * return them for this number.
   */
  public override suspend fun deleteInspectionsForHive(hiveNumber: Int): Unit {
    val _sql: String = "DELETE FROM inspections WHERE hiveNumber = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table in one statement. Observing flows then emit empty lists or null.
   */
  public override suspend fun clearAllInspections(): Unit {
    val _sql: String = "DELETE FROM inspections"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns no converter classes. Every column maps directly to `String`, `Int` or `Long` through
   * the statement's own text and integer accessors.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
