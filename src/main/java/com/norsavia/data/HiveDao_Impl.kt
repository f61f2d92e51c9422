/*
 * Stores and reads beekeeping hive rows in the `hives` table through a Room database, turning each
 * row to and from a HiveEntity. Writes go either through a shared insert adapter that binds all
 * twelve columns, or through hand-bound UPDATE and DELETE statements. Every write runs inside a
 * Room transaction via performSuspending. Reads come in two forms: Flow queries built with
 * createFlow, which run again whenever the `hives` table is invalidated, and one-shot suspend
 * queries. The locallyModifiedAt column links the methods: the update methods set it to the
 * caller's `now`, and deleteStaleHives only removes rows where it is still 0.
 */
package com.norsavia.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every query and write goes through the single RoomDatabase held in __db; the class keeps no
 * other state between calls.
 */
public class HiveDao_Impl(
  private val __db: RoomDatabase,
) : HiveDao {
  /**
   * Built once per DAO and reused by insertHives. Because of INSERT OR REPLACE, a row that breaks
   * a uniqueness constraint of the table is replaced by the new values instead of failing the
   * insert.
   */
  private val insertAdapterOfHiveEntity: EntityInsertAdapter<HiveEntity> = object :
      EntityInsertAdapter<HiveEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `hives` (`id`,`apiaryId`,`hiveNumber`,`type`,`status`,`lastInspectionDate`,`queenStatus`,`batchId`,`rearingStage`,`locallyModifiedAt`,`parentHiveId`,`pendingReorgId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // The positions 1 to 12 follow the column list in createQuery one to one. Adding, removing or
    // reordering a column means changing both the SQL text and these indices together.
    protected override fun bind(statement: SQLiteStatement, entity: HiveEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.apiaryId)
      // SQLite binds integers as 64-bit values, so the Int hive number is widened with toLong; the
      // read paths narrow it back with toInt.
      statement.bindLong(3, entity.hiveNumber.toLong())
      statement.bindText(4, entity.type)
      statement.bindText(5, entity.status)
      statement.bindText(6, entity.lastInspectionDate)
      // Each nullable property is copied to a local and checked, because bindText needs a non-null
      // String; a null property is stored as SQL NULL.
      val _tmpqueenStatus: String? = entity.queenStatus
      if (_tmpqueenStatus == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpqueenStatus)
      }
      val _tmpbatchId: String? = entity.batchId
      if (_tmpbatchId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpbatchId)
      }
      val _tmprearingStage: String? = entity.rearingStage
      if (_tmprearingStage == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmprearingStage)
      }
      // Stored unchanged, so an entity inserted with locallyModifiedAt 0 can later be removed by
      // deleteStaleHives, while any other value protects it from that delete.
      statement.bindLong(10, entity.locallyModifiedAt)
      val _tmpparentHiveId: String? = entity.parentHiveId
      if (_tmpparentHiveId == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpparentHiveId)
      }
      val _tmppendingReorgId: String? = entity.pendingReorgId
      if (_tmppendingReorgId == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmppendingReorgId)
      }
    }
  }

  /**
   * The whole list is written in one write transaction, so either every row is inserted or
   * replaced, or none is. An empty list writes nothing.
   */
  override suspend fun insertHives(hives: List<HiveEntity>): Unit = performSuspending(__db, false,
      true) { _connection ->
    insertAdapterOfHiveEntity.insert(_connection, hives)
  }

  /**
   * The flow runs the query once on collection and again each time Room reports a change to
   * `hives`. It leaves out rows whose status is 'MERGED' and emits the rest sorted by hiveNumber,
   * lowest first.
   */
  public override fun getHivesForApiary(apiaryId: String): Flow<List<HiveEntity>> {
    val _sql: String = "SELECT * FROM hives WHERE apiaryId = ? AND status != 'MERGED' ORDER BY hiveNumber ASC"
    // The table array `hives` is what ties this flow to invalidation; a query that read other
    // tables would also need them listed here to be refreshed on their changes.
    return createFlow(__db, false, arrayOf("hives")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        // Columns are found by name rather than by position because SELECT * returns them in table
        // order. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastInspectionDate: Int = getColumnIndexOrThrow(_stmt, "lastInspectionDate")
        val _columnIndexOfQueenStatus: Int = getColumnIndexOrThrow(_stmt, "queenStatus")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfRearingStage: Int = getColumnIndexOrThrow(_stmt, "rearingStage")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _columnIndexOfParentHiveId: Int = getColumnIndexOrThrow(_stmt, "parentHiveId")
        val _columnIndexOfPendingReorgId: Int = getColumnIndexOrThrow(_stmt, "pendingReorgId")
        // A fresh list per run, so each emission is a separate list and an apiary with no matching
        // rows yields an empty one.
        val _result: MutableList<HiveEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one.
        while (_stmt.step()) {
          val _item: HiveEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveNumber: Int
          // The column is read as a Long and cut down with toInt, so a stored value outside the
          // Int range would not come back unchanged.
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastInspectionDate: String
          _tmpLastInspectionDate = _stmt.getText(_columnIndexOfLastInspectionDate)
          // Nullable columns are checked with isNull first, so SQL NULL maps to Kotlin null.
          // Non-null columns are read straight with getText or getLong.
          val _tmpQueenStatus: String?
          if (_stmt.isNull(_columnIndexOfQueenStatus)) {
            _tmpQueenStatus = null
          } else {
            _tmpQueenStatus = _stmt.getText(_columnIndexOfQueenStatus)
          }
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpRearingStage: String?
          if (_stmt.isNull(_columnIndexOfRearingStage)) {
            _tmpRearingStage = null
          } else {
            _tmpRearingStage = _stmt.getText(_columnIndexOfRearingStage)
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          val _tmpParentHiveId: String?
          if (_stmt.isNull(_columnIndexOfParentHiveId)) {
            _tmpParentHiveId = null
          } else {
            _tmpParentHiveId = _stmt.getText(_columnIndexOfParentHiveId)
          }
          val _tmpPendingReorgId: String?
          if (_stmt.isNull(_columnIndexOfPendingReorgId)) {
            _tmpPendingReorgId = null
          } else {
            _tmpPendingReorgId = _stmt.getText(_columnIndexOfPendingReorgId)
          }
          // The arguments are positional and must stay in the order of HiveEntity's constructor
          // parameters; two String fields swapped here would still compile.
          _item =
              HiveEntity(_tmpId,_tmpApiaryId,_tmpHiveNumber,_tmpType,_tmpStatus,_tmpLastInspectionDate,_tmpQueenStatus,_tmpBatchId,_tmpRearingStage,_tmpLocallyModifiedAt,_tmpParentHiveId,_tmpPendingReorgId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or mapping throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the hive with this id, or null when there is none. It emits again after any change to
   * `hives`, including changes to other rows. Unlike getHivesForApiary, a MERGED hive is still
   * returned.
   */
  public override fun getHiveById(id: String): Flow<HiveEntity?> {
    val _sql: String = "SELECT * FROM hives WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("hives")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastInspectionDate: Int = getColumnIndexOrThrow(_stmt, "lastInspectionDate")
        val _columnIndexOfQueenStatus: Int = getColumnIndexOrThrow(_stmt, "queenStatus")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfRearingStage: Int = getColumnIndexOrThrow(_stmt, "rearingStage")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _columnIndexOfParentHiveId: Int = getColumnIndexOrThrow(_stmt, "parentHiveId")
        val _columnIndexOfPendingReorgId: Int = getColumnIndexOrThrow(_stmt, "pendingReorgId")
        val _result: HiveEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastInspectionDate: String
          _tmpLastInspectionDate = _stmt.getText(_columnIndexOfLastInspectionDate)
          val _tmpQueenStatus: String?
          if (_stmt.isNull(_columnIndexOfQueenStatus)) {
            _tmpQueenStatus = null
          } else {
            _tmpQueenStatus = _stmt.getText(_columnIndexOfQueenStatus)
          }
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpRearingStage: String?
          if (_stmt.isNull(_columnIndexOfRearingStage)) {
            _tmpRearingStage = null
          } else {
            _tmpRearingStage = _stmt.getText(_columnIndexOfRearingStage)
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          val _tmpParentHiveId: String?
          if (_stmt.isNull(_columnIndexOfParentHiveId)) {
            _tmpParentHiveId = null
          } else {
            _tmpParentHiveId = _stmt.getText(_columnIndexOfParentHiveId)
          }
          val _tmpPendingReorgId: String?
          if (_stmt.isNull(_columnIndexOfPendingReorgId)) {
            _tmpPendingReorgId = null
          } else {
            _tmpPendingReorgId = _stmt.getText(_columnIndexOfPendingReorgId)
          }
          _result =
              HiveEntity(_tmpId,_tmpApiaryId,_tmpHiveNumber,_tmpType,_tmpStatus,_tmpLastInspectionDate,_tmpQueenStatus,_tmpBatchId,_tmpRearingStage,_tmpLocallyModifiedAt,_tmpParentHiveId,_tmpPendingReorgId)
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
   * A single read in a read-only connection with no flow. Unlike getHivesForApiary, it neither
   * hides MERGED rows nor sorts, so the list holds every hive of the apiary in whatever order
   * SQLite returns.
   */
  public override suspend fun getHivesForApiaryOnce(apiaryId: String): List<HiveEntity> {
    val _sql: String = "SELECT * FROM hives WHERE apiaryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastInspectionDate: Int = getColumnIndexOrThrow(_stmt, "lastInspectionDate")
        val _columnIndexOfQueenStatus: Int = getColumnIndexOrThrow(_stmt, "queenStatus")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfRearingStage: Int = getColumnIndexOrThrow(_stmt, "rearingStage")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _columnIndexOfParentHiveId: Int = getColumnIndexOrThrow(_stmt, "parentHiveId")
        val _columnIndexOfPendingReorgId: Int = getColumnIndexOrThrow(_stmt, "pendingReorgId")
        val _result: MutableList<HiveEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HiveEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastInspectionDate: String
          _tmpLastInspectionDate = _stmt.getText(_columnIndexOfLastInspectionDate)
          val _tmpQueenStatus: String?
          if (_stmt.isNull(_columnIndexOfQueenStatus)) {
            _tmpQueenStatus = null
          } else {
            _tmpQueenStatus = _stmt.getText(_columnIndexOfQueenStatus)
          }
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpRearingStage: String?
          if (_stmt.isNull(_columnIndexOfRearingStage)) {
            _tmpRearingStage = null
          } else {
            _tmpRearingStage = _stmt.getText(_columnIndexOfRearingStage)
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          val _tmpParentHiveId: String?
          if (_stmt.isNull(_columnIndexOfParentHiveId)) {
            _tmpParentHiveId = null
          } else {
            _tmpParentHiveId = _stmt.getText(_columnIndexOfParentHiveId)
          }
          val _tmpPendingReorgId: String?
          if (_stmt.isNull(_columnIndexOfPendingReorgId)) {
            _tmpPendingReorgId = null
          } else {
            _tmpPendingReorgId = _stmt.getText(_columnIndexOfPendingReorgId)
          }
          _item =
              HiveEntity(_tmpId,_tmpApiaryId,_tmpHiveNumber,_tmpType,_tmpStatus,_tmpLastInspectionDate,_tmpQueenStatus,_tmpBatchId,_tmpRearingStage,_tmpLocallyModifiedAt,_tmpParentHiveId,_tmpPendingReorgId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getHiveById. It returns the row or null once and does not watch for later
   * changes.
   */
  public override suspend fun getHiveByIdOnce(id: String): HiveEntity? {
    val _sql: String = "SELECT * FROM hives WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLastInspectionDate: Int = getColumnIndexOrThrow(_stmt, "lastInspectionDate")
        val _columnIndexOfQueenStatus: Int = getColumnIndexOrThrow(_stmt, "queenStatus")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfRearingStage: Int = getColumnIndexOrThrow(_stmt, "rearingStage")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _columnIndexOfParentHiveId: Int = getColumnIndexOrThrow(_stmt, "parentHiveId")
        val _columnIndexOfPendingReorgId: Int = getColumnIndexOrThrow(_stmt, "pendingReorgId")
        val _result: HiveEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveNumber: Int
          _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpLastInspectionDate: String
          _tmpLastInspectionDate = _stmt.getText(_columnIndexOfLastInspectionDate)
          val _tmpQueenStatus: String?
          if (_stmt.isNull(_columnIndexOfQueenStatus)) {
            _tmpQueenStatus = null
          } else {
            _tmpQueenStatus = _stmt.getText(_columnIndexOfQueenStatus)
          }
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpRearingStage: String?
          if (_stmt.isNull(_columnIndexOfRearingStage)) {
            _tmpRearingStage = null
          } else {
            _tmpRearingStage = _stmt.getText(_columnIndexOfRearingStage)
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          val _tmpParentHiveId: String?
          if (_stmt.isNull(_columnIndexOfParentHiveId)) {
            _tmpParentHiveId = null
          } else {
            _tmpParentHiveId = _stmt.getText(_columnIndexOfParentHiveId)
          }
          val _tmpPendingReorgId: String?
          if (_stmt.isNull(_columnIndexOfPendingReorgId)) {
            _tmpPendingReorgId = null
          } else {
            _tmpPendingReorgId = _stmt.getText(_columnIndexOfPendingReorgId)
          }
          _result =
              HiveEntity(_tmpId,_tmpApiaryId,_tmpHiveNumber,_tmpType,_tmpStatus,_tmpLastInspectionDate,_tmpQueenStatus,_tmpBatchId,_tmpRearingStage,_tmpLocallyModifiedAt,_tmpParentHiveId,_tmpPendingReorgId)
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
   * Removes every hive of the apiary, including rows with a nonzero locallyModifiedAt that
   * deleteStaleHives would keep.
   */
  public override suspend fun clearHives(apiaryId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM hives WHERE apiaryId = ?"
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
   * Deletes the apiary's hives whose id is not in serverIds, but only those still at
   * locallyModifiedAt 0, so rows changed locally survive. The SQL is built for each call because
   * the number of placeholders depends on the list size. For example, serverIds of size 2 gives
   * "... id NOT IN (?,?) AND locallyModifiedAt = 0".
   */
  public override suspend fun deleteStaleHives(apiaryId: String, serverIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM hives WHERE apiaryId = ? AND id NOT IN (")
    val _inputSize: Int = serverIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND locallyModifiedAt = 0")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, apiaryId)
      // Position 1 holds apiaryId, so the ids take positions 2 onward. With serverIds ["a", "b"],
      // "a" goes to 2 and "b" to 3, filling all three placeholders.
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

  /**
   * Sets status and queenStatus together and sets locallyModifiedAt to now. Rows are matched by
   * apiaryId and hiveNumber, not by id, so every row with that pair is changed, and no match
   * changes nothing without raising an error.
   */
  public override suspend fun updateHiveQueenStatus(
    apiaryId: String,
    hiveNumber: Int,
    hiveStatus: String,
    queenStatus: String?,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE hives SET status = ?, queenStatus = ?, locallyModifiedAt = ? WHERE apiaryId = ? AND hiveNumber = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, hiveStatus)
      _argIndex = 2
      // A null queenStatus writes SQL NULL, clearing any stored queen status.
      if (queenStatus == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, queenStatus)
      }
      _argIndex = 3
      // Any nonzero now here keeps the row out of deleteStaleHives until locallyModifiedAt is set
      // back to 0.
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindText(_argIndex, apiaryId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, hiveNumber.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same matching and timestamping as updateHiveQueenStatus, but leaves the status column as it is
   * and changes only queenStatus.
   */
  public override suspend fun updateQueenStatus(
    apiaryId: String,
    hiveNumber: Int,
    status: String?,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE hives SET queenStatus = ?, locallyModifiedAt = ? WHERE apiaryId = ? AND hiveNumber = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null status clears queenStatus to SQL NULL instead of keeping the old value.
      if (status == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, status)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, apiaryId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, hiveNumber.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets only the timestamp of the hive with this id. A nonzero now shields the row from
   * deleteStaleHives, and 0 makes it eligible again. An unknown id changes nothing.
   */
  public override suspend fun updateLocallyModifiedAt(id: String, now: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE hives SET locallyModifiedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the one hive with this id whatever its locallyModifiedAt; an id with no row is a
   * no-op.
   */
  public override suspend fun deleteHiveById(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM hives WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every column maps directly to String, Int or Long, so this DAO
   * needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
