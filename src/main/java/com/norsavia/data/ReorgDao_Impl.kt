/*
 * Implements ReorgDao over a RoomDatabase by preparing SQLite statements and mapping each result
 * row to a ReorgOperationEntity. Writes go through two adapters built once in init. Both adapters
 * share one Converters instance with the readers, which turns each hive id list into one text
 * value and back. Every call runs inside performSuspending, with writes in a transaction and
 * one-shot reads marked read-only. The per-apiary list is wrapped in createFlow, so it is read
 * again whenever reorg_operations changes. Each read prepares a statement, looks up column
 * positions, steps through the rows and closes the statement in a finally block, so a row that
 * fails to map still releases it.
 */
package com.norsavia.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "RedundantVisibilityModifier", "CanBeVal", "ClassName",
        "RedundantSuppression", "LocalVariableName", "REDUNDANT_NULLABLE", "PropertyName",
        "EmptyRange"])
public class ReorgDao_Impl(
    __db: RoomDatabase,
) : ReorgDao {
  /**
   * Database handle passed to every performSuspending and createFlow call; statements are prepared
   * on the connection those calls supply, not kept on this field.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves both write adapters and all three readers, so list encoding on
   * write and decoding on read go through the same object.
   */
  private val __converters: Converters = Converters()

  /**
   * Writer for insertOperation; its SQL text and bind order are fixed in init.
   */
  private val __insertAdapterOfReorgOperationEntity: EntityInsertAdapter<ReorgOperationEntity>

  /**
   * Writer for updateOperation; it binds one more value than the insert adapter, for the WHERE
   * clause.
   */
  private val __updateAdapterOfReorgOperationEntity: EntityDeleteOrUpdateAdapter<ReorgOperationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfReorgOperationEntity = object : EntityInsertAdapter<ReorgOperationEntity>() {
      // OR REPLACE means a row whose id already exists is removed and the new row written in its
      // place, so inserting twice with one id leaves a single row holding the second set of
      // values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `reorg_operations` (`id`,`apiaryId`,`type`,`sourceHiveIds`,`targetHiveIds`,`survivedQueenHiveId`,`status`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column list above: 1 id, 2 apiaryId, 3
      // type, 4 and 5 the encoded hive id lists, 6 the queen hive id, 7 status, 8 createdAt.
      protected override fun bind(statement: SQLiteStatement, entity: ReorgOperationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.apiaryId)
        statement.bindText(3, entity.type)
        // A null result from the converter is stored as SQL NULL; the readers below throw if
        // converting such a column back yields null.
        val _tmp: String? = __converters.fromStringList(entity.sourceHiveIds)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        val _tmp_1: String? = __converters.fromStringList(entity.targetHiveIds)
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_1)
        }
        // The only nullable entity field, so NULL here is a valid value that reads back as a null
        // survivedQueenHiveId.
        val _tmpSurvivedQueenHiveId: String? = entity.survivedQueenHiveId
        if (_tmpSurvivedQueenHiveId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSurvivedQueenHiveId)
        }
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.createdAt)
      }
    }
    this.__updateAdapterOfReorgOperationEntity = object : EntityDeleteOrUpdateAdapter<ReorgOperationEntity>() {
      // SET and WHERE both receive entity.id, so an update rewrites every column of the matching
      // row but never moves it to another key; with no matching id no row changes and SQL raises
      // no error, while OR ABORT undoes the statement on a constraint failure.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `reorg_operations` SET `id` = ?,`apiaryId` = ?,`type` = ?,`sourceHiveIds` = ?,`targetHiveIds` = ?,`survivedQueenHiveId` = ?,`status` = ?,`createdAt` = ? WHERE `id` = ?"

      // Same eight values in the same order as the insert adapter, then the id again as value 9
      // for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ReorgOperationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.apiaryId)
        statement.bindText(3, entity.type)
        val _tmp: String? = __converters.fromStringList(entity.sourceHiveIds)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        val _tmp_1: String? = __converters.fromStringList(entity.targetHiveIds)
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_1)
        }
        val _tmpSurvivedQueenHiveId: String? = entity.survivedQueenHiveId
        if (_tmpSurvivedQueenHiveId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSurvivedQueenHiveId)
        }
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.createdAt)
        statement.bindText(9, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, in-transaction true); an exception from
   * the adapter reaches the caller.
   */
  public override suspend fun insertOperation(operation: ReorgOperationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReorgOperationEntity.insert(_connection, operation)
  }

  /**
   * handle returns the number of rows changed, but the count is dropped here, so updating an id
   * that has no row completes without any signal.
   */
  public override suspend fun updateOperation(operation: ReorgOperationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfReorgOperationEntity.handle(_connection, operation)
  }

  /**
   * Returns a cold Flow: createFlow runs the block when collected and again each time Room reports
   * a write to reorg_operations, emitting the whole list afresh each time; the false means the
   * read is not wrapped in a transaction.
   */
  public override fun getOperationsForApiaryFlow(apiaryId: String): Flow<List<ReorgOperationEntity>> {
    // createdAt is text, so DESC compares strings: for "9" and "10", "9" comes first because '9'
    // sorts after '1', so newest-first holds only for a fixed-width sortable format.
    val _sql: String = "SELECT * FROM reorg_operations WHERE apiaryId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("reorg_operations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind positions start at 1; apiaryId fills the only placeholder.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        // Positions are resolved once per run, before the loop; a column missing from the result
        // throws here rather than partway through the rows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceHiveIds: Int = getColumnIndexOrThrow(_stmt, "sourceHiveIds")
        val _columnIndexOfTargetHiveIds: Int = getColumnIndexOrThrow(_stmt, "targetHiveIds")
        val _columnIndexOfSurvivedQueenHiveId: Int = getColumnIndexOrThrow(_stmt,
            "survivedQueenHiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReorgOperationEntity> = mutableListOf()
        // Each step moves to the next row; an apiary with no operations skips the loop and emits
        // an empty list, not null.
        while (_stmt.step()) {
          val _item: ReorgOperationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceHiveIds: List<String>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSourceHiveIds)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSourceHiveIds)
          }
          // The entity's list field is non-null, so if toStringList returns null, error() throws
          // IllegalStateException, which ends this run and reaches the Flow's collector as a
          // failure.
          val _tmp_1: List<String>? = __converters.toStringList(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
          } else {
            _tmpSourceHiveIds = _tmp_1
          }
          val _tmpTargetHiveIds: List<String>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTargetHiveIds)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTargetHiveIds)
          }
          val _tmp_3: List<String>? = __converters.toStringList(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
          } else {
            _tmpTargetHiveIds = _tmp_3
          }
          // NULL is accepted here and maps to the entity's nullable field.
          val _tmpSurvivedQueenHiveId: String?
          if (_stmt.isNull(_columnIndexOfSurvivedQueenHiveId)) {
            _tmpSurvivedQueenHiveId = null
          } else {
            _tmpSurvivedQueenHiveId = _stmt.getText(_columnIndexOfSurvivedQueenHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          // Arguments follow the entity constructor's parameter order, not the column positions
          // looked up above.
          _item =
              ReorgOperationEntity(_tmpId,_tmpApiaryId,_tmpType,_tmpSourceHiveIds,_tmpTargetHiveIds,_tmpSurvivedQueenHiveId,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs whether the loop finished or a row threw, so the statement is always released.
        _stmt.close()
      }
    }
  }

  public override suspend fun getOperationById(id: String): ReorgOperationEntity? {
    val _sql: String = "SELECT * FROM reorg_operations WHERE id = ? LIMIT 1"
    // Read-only and outside a transaction; the id match with LIMIT 1 yields at most one row.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceHiveIds: Int = getColumnIndexOrThrow(_stmt, "sourceHiveIds")
        val _columnIndexOfTargetHiveIds: Int = getColumnIndexOrThrow(_stmt, "targetHiveIds")
        val _columnIndexOfSurvivedQueenHiveId: Int = getColumnIndexOrThrow(_stmt,
            "survivedQueenHiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ReorgOperationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceHiveIds: List<String>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSourceHiveIds)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSourceHiveIds)
          }
          // Same non-null rule as the list readers: a null conversion throws, so a damaged row is
          // told apart from a missing one, which returns null.
          val _tmp_1: List<String>? = __converters.toStringList(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
          } else {
            _tmpSourceHiveIds = _tmp_1
          }
          val _tmpTargetHiveIds: List<String>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTargetHiveIds)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTargetHiveIds)
          }
          val _tmp_3: List<String>? = __converters.toStringList(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
          } else {
            _tmpTargetHiveIds = _tmp_3
          }
          val _tmpSurvivedQueenHiveId: String?
          if (_stmt.isNull(_columnIndexOfSurvivedQueenHiveId)) {
            _tmpSurvivedQueenHiveId = null
          } else {
            _tmpSurvivedQueenHiveId = _stmt.getText(_columnIndexOfSurvivedQueenHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _result =
              ReorgOperationEntity(_tmpId,_tmpApiaryId,_tmpType,_tmpSourceHiveIds,_tmpTargetHiveIds,_tmpSurvivedQueenHiveId,_tmpStatus,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getApprovedOperations(): List<ReorgOperationEntity> {
    // Matches the exact text APPROVED; rows still at the entity default DRAFT, or with any other
    // spelling or case, are left out, and without ORDER BY the row order is whatever SQLite
    // returns.
    val _sql: String = "SELECT * FROM reorg_operations WHERE status = 'APPROVED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has no placeholder, so column lookup follows preparation directly.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceHiveIds: Int = getColumnIndexOrThrow(_stmt, "sourceHiveIds")
        val _columnIndexOfTargetHiveIds: Int = getColumnIndexOrThrow(_stmt, "targetHiveIds")
        val _columnIndexOfSurvivedQueenHiveId: Int = getColumnIndexOrThrow(_stmt,
            "survivedQueenHiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ReorgOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReorgOperationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceHiveIds: List<String>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSourceHiveIds)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSourceHiveIds)
          }
          // One row that fails this check aborts the whole call; no partial list is returned.
          val _tmp_1: List<String>? = __converters.toStringList(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
          } else {
            _tmpSourceHiveIds = _tmp_1
          }
          val _tmpTargetHiveIds: List<String>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTargetHiveIds)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTargetHiveIds)
          }
          val _tmp_3: List<String>? = __converters.toStringList(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<kotlin.String>', but it was NULL.")
          } else {
            _tmpTargetHiveIds = _tmp_3
          }
          val _tmpSurvivedQueenHiveId: String?
          if (_stmt.isNull(_columnIndexOfSurvivedQueenHiveId)) {
            _tmpSurvivedQueenHiveId = null
          } else {
            _tmpSurvivedQueenHiveId = _stmt.getText(_columnIndexOfSurvivedQueenHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item =
              ReorgOperationEntity(_tmpId,_tmpApiaryId,_tmpType,_tmpSourceHiveIds,_tmpTargetHiveIds,_tmpSurvivedQueenHiveId,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOperation(id: String) {
    val _sql: String = "DELETE FROM reorg_operations WHERE id = ?"
    // Runs as a write inside a transaction; step executes the DELETE once, and an id with no row
    // deletes nothing without error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the only converter in use is constructed directly in this class, not supplied
     * to the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
