/*
 * Stores and reads queen-rearing batch rows in the queen_batches SQLite table through a
 * RoomDatabase, mapping each row to and from QueenBatchEntity one column at a time. All inserts go
 * through a single insert adapter that init builds once, and the insert and delete methods are
 * suspending calls that run inside a write transaction. Reads come in two forms: Flow methods that
 * re-run their query whenever queen_batches is invalidated, which includes writes made here, and
 * one-shot suspending methods that run once on a read-only connection. Every statement is
 * prepared, bound by 1-based index, stepped and closed in a finally block, so a throw partway
 * through still releases it.
 */
package com.norsavia.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class QueenBatchDao_Impl(
  __db: RoomDatabase,
) : QueenBatchDao {
  /**
   * Database handle shared by every method; the insert adapter, performSuspending and createFlow
   * all run their statements against it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both upsert methods, so the column list and the binding order
   * are defined in one place.
   */
  private val __insertAdapterOfQueenBatchEntity: EntityInsertAdapter<QueenBatchEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfQueenBatchEntity = object : EntityInsertAdapter<QueenBatchEntity>() {
      // INSERT OR REPLACE makes an insert act as an upsert: when a row breaks a primary key or
      // unique constraint, SQLite deletes the old row and inserts the new one, so every column
      // takes the new entity's value and none is merged from the old row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `queen_batches` (`id`,`apiaryId`,`name`,`starterHiveNumber`,`breederQueenId`,`stage`,`graftedCount`,`acceptedCount`,`graftingDate`,`templateName`,`breed`,`completedSteps`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indices are 1-based and must follow the column order in createQuery exactly.
      // For example, index 4 is starterHiveNumber, so reordering either list without the other
      // would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: QueenBatchEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.apiaryId)
        statement.bindText(3, entity.name)
        // Nullable fields bind SQL NULL explicitly rather than a default, so reads can tell a
        // missing hive number from 0.
        if (entity.starterHiveNumber == null) {
          statement.bindNull(4)
        } else {
          // SQLite integers are 64-bit, so the Int widens to Long without loss; the reading
          // methods narrow it back with toInt.
          statement.bindLong(4, entity.starterHiveNumber.toLong())
        }
        if (entity.breederQueenId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, entity.breederQueenId)
        }
        // stage, the two counts, graftingDate and templateName are non-null in the entity, so they
        // are bound directly with no null branch.
        statement.bindText(6, entity.stage)
        statement.bindLong(7, entity.graftedCount.toLong())
        statement.bindLong(8, entity.acceptedCount.toLong())
        statement.bindText(9, entity.graftingDate)
        statement.bindText(10, entity.templateName)
        if (entity.breed == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, entity.breed)
        }
        if (entity.completedSteps == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, entity.completedSteps)
        }
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the single insert commits atomically,
   * and any Flow watching queen_batches re-queries afterwards.
   */
  public override suspend fun upsertBatch(batch: QueenBatchEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfQueenBatchEntity.insert(_connection, batch)
  }

  /**
   * All rows go through one adapter call inside one transaction, so a failure on any row rolls
   * back the whole list. An empty list inserts nothing.
   */
  public override suspend fun upsertBatches(batches: List<QueenBatchEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueenBatchEntity.insert(_connection, batches)
  }

  /**
   * Emits the apiary's batches newest first, then emits a fresh list each time queen_batches is
   * invalidated. An apiary with no rows emits an empty list, not null.
   */
  public override fun getBatchesByApiary(apiaryId: String): Flow<List<QueenBatchEntity>> {
    // graftingDate is a text column, so DESC compares strings. Newest-first order holds only when
    // the stored text sorts the same way as the dates it holds.
    val _sql: String = "SELECT * FROM queen_batches WHERE apiaryId = ? ORDER BY graftingDate DESC"
    // The second argument false means the query runs without a transaction. The table array names
    // what the Flow observes, so writes to other tables never trigger a re-query.
    return createFlow(__db, false, arrayOf("queen_batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        // Columns are looked up by name in the result, so the mapping does not depend on the
        // column order that SELECT * returns. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStarterHiveNumber: Int = getColumnIndexOrThrow(_stmt,
            "starterHiveNumber")
        val _columnIndexOfBreederQueenId: Int = getColumnIndexOrThrow(_stmt, "breederQueenId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfGraftedCount: Int = getColumnIndexOrThrow(_stmt, "graftedCount")
        val _columnIndexOfAcceptedCount: Int = getColumnIndexOrThrow(_stmt, "acceptedCount")
        val _columnIndexOfGraftingDate: Int = getColumnIndexOrThrow(_stmt, "graftingDate")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfCompletedSteps: Int = getColumnIndexOrThrow(_stmt, "completedSteps")
        val _result: MutableList<QueenBatchEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so the loop adds
        // exactly one entity per matching row.
        while (_stmt.step()) {
          val _item: QueenBatchEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStarterHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfStarterHiveNumber)) {
            _tmpStarterHiveNumber = null
          } else {
            // toInt keeps only the low 32 bits of the Long. A stored value above Int.MAX_VALUE,
            // such as 2147483648, would read back as -2147483648.
            _tmpStarterHiveNumber = _stmt.getLong(_columnIndexOfStarterHiveNumber).toInt()
          }
          val _tmpBreederQueenId: String?
          if (_stmt.isNull(_columnIndexOfBreederQueenId)) {
            _tmpBreederQueenId = null
          } else {
            _tmpBreederQueenId = _stmt.getText(_columnIndexOfBreederQueenId)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpGraftedCount: Int
          _tmpGraftedCount = _stmt.getLong(_columnIndexOfGraftedCount).toInt()
          val _tmpAcceptedCount: Int
          _tmpAcceptedCount = _stmt.getLong(_columnIndexOfAcceptedCount).toInt()
          val _tmpGraftingDate: String
          _tmpGraftingDate = _stmt.getText(_columnIndexOfGraftingDate)
          val _tmpTemplateName: String
          _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
          val _tmpBreed: String?
          if (_stmt.isNull(_columnIndexOfBreed)) {
            _tmpBreed = null
          } else {
            _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          }
          val _tmpCompletedSteps: String?
          if (_stmt.isNull(_columnIndexOfCompletedSteps)) {
            _tmpCompletedSteps = null
          } else {
            _tmpCompletedSteps = _stmt.getText(_columnIndexOfCompletedSteps)
          }
          _item =
              QueenBatchEntity(_tmpId,_tmpApiaryId,_tmpName,_tmpStarterHiveNumber,_tmpBreederQueenId,_tmpStage,_tmpGraftedCount,_tmpAcceptedCount,_tmpGraftingDate,_tmpTemplateName,_tmpBreed,_tmpCompletedSteps)
          _result.add(_item)
        }
        // The list is the block's value, and the Flow emits it as-is; it is built fresh on every
        // run and shared with no other run.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or the entity
        // constructor throws.
        _stmt.close()
      }
    }
  }

  /**
   * A single snapshot with isReadOnly true and no transaction, meant for callers that need the
   * rows once and not a stream.
   */
  public override suspend fun getBatchesByApiaryOnce(apiaryId: String):
      List<QueenBatchEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM queen_batches WHERE apiaryId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, apiaryId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfStarterHiveNumber: Int = getColumnIndexOrThrow(_stmt, "starterHiveNumber")
      val _columnIndexOfBreederQueenId: Int = getColumnIndexOrThrow(_stmt, "breederQueenId")
      val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
      val _columnIndexOfGraftedCount: Int = getColumnIndexOrThrow(_stmt, "graftedCount")
      val _columnIndexOfAcceptedCount: Int = getColumnIndexOrThrow(_stmt, "acceptedCount")
      val _columnIndexOfGraftingDate: Int = getColumnIndexOrThrow(_stmt, "graftingDate")
      val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
      val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
      val _columnIndexOfCompletedSteps: Int = getColumnIndexOrThrow(_stmt, "completedSteps")
      // An empty result returns an empty list; the mapping per row matches the Flow variant field
      // for field.
      val _result: MutableList<QueenBatchEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: QueenBatchEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpApiaryId: String
        _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpStarterHiveNumber: Int?
        if (_stmt.isNull(_columnIndexOfStarterHiveNumber)) {
          _tmpStarterHiveNumber = null
        } else {
          _tmpStarterHiveNumber = _stmt.getLong(_columnIndexOfStarterHiveNumber).toInt()
        }
        val _tmpBreederQueenId: String?
        if (_stmt.isNull(_columnIndexOfBreederQueenId)) {
          _tmpBreederQueenId = null
        } else {
          _tmpBreederQueenId = _stmt.getText(_columnIndexOfBreederQueenId)
        }
        val _tmpStage: String
        _tmpStage = _stmt.getText(_columnIndexOfStage)
        val _tmpGraftedCount: Int
        _tmpGraftedCount = _stmt.getLong(_columnIndexOfGraftedCount).toInt()
        val _tmpAcceptedCount: Int
        _tmpAcceptedCount = _stmt.getLong(_columnIndexOfAcceptedCount).toInt()
        val _tmpGraftingDate: String
        _tmpGraftingDate = _stmt.getText(_columnIndexOfGraftingDate)
        val _tmpTemplateName: String
        _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
        val _tmpBreed: String?
        if (_stmt.isNull(_columnIndexOfBreed)) {
          _tmpBreed = null
        } else {
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
        }
        val _tmpCompletedSteps: String?
        if (_stmt.isNull(_columnIndexOfCompletedSteps)) {
          _tmpCompletedSteps = null
        } else {
          _tmpCompletedSteps = _stmt.getText(_columnIndexOfCompletedSteps)
        }
        _item =
            QueenBatchEntity(_tmpId,_tmpApiaryId,_tmpName,_tmpStarterHiveNumber,_tmpBreederQueenId,_tmpStage,_tmpGraftedCount,_tmpAcceptedCount,_tmpGraftingDate,_tmpTemplateName,_tmpBreed,_tmpCompletedSteps)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits the batch with this id, or null when no row matches, and emits again on every change to
   * queen_batches, including the delete that removes this batch.
   */
  public override fun getBatchById(id: String): Flow<QueenBatchEntity?> {
    val _sql: String = "SELECT * FROM queen_batches WHERE id = ?"
    return createFlow(__db, false, arrayOf("queen_batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStarterHiveNumber: Int = getColumnIndexOrThrow(_stmt,
            "starterHiveNumber")
        val _columnIndexOfBreederQueenId: Int = getColumnIndexOrThrow(_stmt, "breederQueenId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfGraftedCount: Int = getColumnIndexOrThrow(_stmt, "graftedCount")
        val _columnIndexOfAcceptedCount: Int = getColumnIndexOrThrow(_stmt, "acceptedCount")
        val _columnIndexOfGraftingDate: Int = getColumnIndexOrThrow(_stmt, "graftingDate")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfCompletedSteps: Int = getColumnIndexOrThrow(_stmt, "completedSteps")
        // Only the first row is read; if several rows shared the id, the rest would be ignored.
        val _result: QueenBatchEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStarterHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfStarterHiveNumber)) {
            _tmpStarterHiveNumber = null
          } else {
            _tmpStarterHiveNumber = _stmt.getLong(_columnIndexOfStarterHiveNumber).toInt()
          }
          val _tmpBreederQueenId: String?
          if (_stmt.isNull(_columnIndexOfBreederQueenId)) {
            _tmpBreederQueenId = null
          } else {
            _tmpBreederQueenId = _stmt.getText(_columnIndexOfBreederQueenId)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpGraftedCount: Int
          _tmpGraftedCount = _stmt.getLong(_columnIndexOfGraftedCount).toInt()
          val _tmpAcceptedCount: Int
          _tmpAcceptedCount = _stmt.getLong(_columnIndexOfAcceptedCount).toInt()
          val _tmpGraftingDate: String
          _tmpGraftingDate = _stmt.getText(_columnIndexOfGraftingDate)
          val _tmpTemplateName: String
          _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
          val _tmpBreed: String?
          if (_stmt.isNull(_columnIndexOfBreed)) {
            _tmpBreed = null
          } else {
            _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          }
          val _tmpCompletedSteps: String?
          if (_stmt.isNull(_columnIndexOfCompletedSteps)) {
            _tmpCompletedSteps = null
          } else {
            _tmpCompletedSteps = _stmt.getText(_columnIndexOfCompletedSteps)
          }
          _result =
              QueenBatchEntity(_tmpId,_tmpApiaryId,_tmpName,_tmpStarterHiveNumber,_tmpBreederQueenId,_tmpStage,_tmpGraftedCount,_tmpAcceptedCount,_tmpGraftingDate,_tmpTemplateName,_tmpBreed,_tmpCompletedSteps)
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
   * One-shot, read-only form of getBatchById: one lookup, null when the id is absent.
   */
  public override suspend fun getBatchByIdOnce(id: String): QueenBatchEntity? =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM queen_batches WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfStarterHiveNumber: Int = getColumnIndexOrThrow(_stmt, "starterHiveNumber")
      val _columnIndexOfBreederQueenId: Int = getColumnIndexOrThrow(_stmt, "breederQueenId")
      val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
      val _columnIndexOfGraftedCount: Int = getColumnIndexOrThrow(_stmt, "graftedCount")
      val _columnIndexOfAcceptedCount: Int = getColumnIndexOrThrow(_stmt, "acceptedCount")
      val _columnIndexOfGraftingDate: Int = getColumnIndexOrThrow(_stmt, "graftingDate")
      val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
      val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
      val _columnIndexOfCompletedSteps: Int = getColumnIndexOrThrow(_stmt, "completedSteps")
      val _result: QueenBatchEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpApiaryId: String
        _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpStarterHiveNumber: Int?
        if (_stmt.isNull(_columnIndexOfStarterHiveNumber)) {
          _tmpStarterHiveNumber = null
        } else {
          _tmpStarterHiveNumber = _stmt.getLong(_columnIndexOfStarterHiveNumber).toInt()
        }
        val _tmpBreederQueenId: String?
        if (_stmt.isNull(_columnIndexOfBreederQueenId)) {
          _tmpBreederQueenId = null
        } else {
          _tmpBreederQueenId = _stmt.getText(_columnIndexOfBreederQueenId)
        }
        val _tmpStage: String
        _tmpStage = _stmt.getText(_columnIndexOfStage)
        val _tmpGraftedCount: Int
        _tmpGraftedCount = _stmt.getLong(_columnIndexOfGraftedCount).toInt()
        val _tmpAcceptedCount: Int
        _tmpAcceptedCount = _stmt.getLong(_columnIndexOfAcceptedCount).toInt()
        val _tmpGraftingDate: String
        _tmpGraftingDate = _stmt.getText(_columnIndexOfGraftingDate)
        val _tmpTemplateName: String
        _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
        val _tmpBreed: String?
        if (_stmt.isNull(_columnIndexOfBreed)) {
          _tmpBreed = null
        } else {
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
        }
        val _tmpCompletedSteps: String?
        if (_stmt.isNull(_columnIndexOfCompletedSteps)) {
          _tmpCompletedSteps = null
        } else {
          _tmpCompletedSteps = _stmt.getText(_columnIndexOfCompletedSteps)
        }
        _result =
            QueenBatchEntity(_tmpId,_tmpApiaryId,_tmpName,_tmpStarterHiveNumber,_tmpBreederQueenId,_tmpStage,_tmpGraftedCount,_tmpAcceptedCount,_tmpGraftingDate,_tmpTemplateName,_tmpBreed,_tmpCompletedSteps)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs in a write transaction. Deleting an id that does not exist changes nothing and does not
   * throw.
   */
  public override suspend fun deleteBatchById(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM queen_batches WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A DELETE produces no rows, so a single step runs it to completion; the affected-row count
      // is not read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the apiary's batches whose id is not in serverIds, scoped by apiaryId so rows of other
   * apiaries are never touched. For example, serverIds ["a","b"] builds "... NOT IN (?,?)", and
   * apiaryId is bound to slot 1, "a" to 2 and "b" to 3.
   */
  public override suspend fun deleteStaleBatches(apiaryId: String, serverIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM queen_batches WHERE apiaryId = ? AND id NOT IN (")
    // The placeholder count is fixed before the transaction opens, so the list must not change
    // between here and the binding loop.
    val _inputSize: Int = serverIds.size
    // With an empty serverIds no placeholders are added and the SQL ends in "NOT IN ()". SQLite
    // treats that as true for every row, so all batches of the apiary are deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Only the statement text is built outside the transaction; preparing, binding and stepping
    // all happen inside it.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        // Slot 1 already holds apiaryId, so the ids start at 2 and fill the slots in list order,
        // one per placeholder.
        _argIndex = 2
        for (_item: String in serverIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every batch of the apiary in one statement inside a write transaction. An apiary with
   * no rows is left as it is.
   */
  public override suspend fun deleteAllBatchesForApiary(apiaryId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM queen_batches WHERE apiaryId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, apiaryId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column maps to a plain text or integer value, so no type converters are listed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
