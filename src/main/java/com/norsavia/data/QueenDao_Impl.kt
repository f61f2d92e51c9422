/*
 * Stores and reads rows of the SQLite table queens on behalf of QueenDao, using the RoomDatabase
 * passed to the constructor. Every write runs through performSuspending on a read-write connection
 * inside a transaction, either through the shared insert adapter, which replaces whole rows, or
 * through UPDATE and DELETE statements that bind their own arguments. Reads come in two kinds.
 * Flow-returning queries are built with createFlow and run again whenever the queens table changes
 * through this database, while the suspend "Once" queries read a single snapshot on a read-only
 * connection with no transaction. Every read turns rows into QueenEntity the same way: columns are
 * found by name, nullable columns are checked before reading, and stored numbers are converted
 * back to the entity's Kotlin types.
 */
package com.norsavia.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "DEPRECATION", "ACTUAL_ANNOTATIONS_NOT_MATCH_EXPECT", "UNCHECKED_CAST", "REDUNDANT_DELEGATED_PROPERTY_CALL", "RedundantVisibilityModifier", "USELESS_CAST_TO_NULLABLE", "ElementsInRangesArePrimitives", "REDUNDANT_HAMCREST_IS_IMPORT", "UsePropertyAccessSyntax", "UNNECESSARY_NOT_NULL_ASSERTION", "RedundantVisibilityModifier", "KotlinRedundantDiagnosticSuppress", "DEPRECATION", "NAME_SHADOWING"])
public class QueenDao_Impl(
    __db: RoomDatabase,
) : QueenDao {
  /**
   * Supplies the connection for every query and write in this class. It is also the database whose
   * change tracking createFlow watches for the queens table.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT statement text and the entity-to-parameter binding. It is built once in init
   * and shared by upsertQueen and upsertQueens, so both write rows in exactly the same shape.
   */
  private val __insertAdapterOfQueenEntity: EntityInsertAdapter<QueenEntity>
  init {
    // Both fields are assigned here before any DAO method can run, so the methods can use them
    // without null checks.
    this.__db = __db
    // The adapter needs two things: the statement text and a bind function whose parameter indexes
    // match that text position by position.
    this.__insertAdapterOfQueenEntity = object : EntityInsertAdapter<QueenEntity>() {
      // The column list, the 19 placeholders and the bind indexes below must stay in the same
      // order; adding or moving a column means changing all three together. With OR REPLACE, a new
      // row that collides with an existing row on a unique key makes SQLite remove the old row and
      // insert the new one in full. Nothing is merged, so every stored column, including
      // locallyModifiedAt, takes the value from the entity passed in.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `queens` (`id`,`apiaryId`,`hiveId`,`status`,`breed`,`line`,`year`,`markColor`,`stats`,`hiveNumber`,`acceptanceDate`,`matingType`,`isIsolated`,`notes`,`honeyScore`,`gentlenessScore`,`swarmScore`,`hygieneScore`,`locallyModifiedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite parameter indexes start at 1 and follow the column list in createQuery. For
      // example, hiveId is the third column, so it is bound at index 3, and locallyModifiedAt is
      // the nineteenth, so it is bound at 19.
      protected override fun bind(statement: SQLiteStatement, entity: QueenEntity) {
        // id and apiaryId are non-null properties, so they are bound as text without any check.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.apiaryId)
        // The value is copied into a local so that the null check smart-casts it to String for
        // bindText. A null hiveId is stored as SQL NULL.
        val _tmpHiveId: String? = entity.hiveId
        if (_tmpHiveId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpHiveId)
        }
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.breed)
        statement.bindText(6, entity.line)
        // SQLite integer binding takes a Long, so the Int year is widened; for example, 2023 is
        // bound as 2023L. The readers narrow it back with toInt.
        statement.bindLong(7, entity.year.toLong())
        statement.bindText(8, entity.markColor)
        statement.bindText(9, entity.stats)
        // hiveNumber is nullable, so null becomes SQL NULL. The lookups getQueenByHiveNumber and
        // getQueenByHiveNumberOnce cannot match such a row, because NULL never equals a bound
        // number.
        val _tmpHiveNumber: Int? = entity.hiveNumber
        if (_tmpHiveNumber == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpHiveNumber.toLong())
        }
        // acceptanceDate is kept as text exactly as given; this code does not parse or check its
        // format.
        val _tmpAcceptanceDate: String? = entity.acceptanceDate
        if (_tmpAcceptanceDate == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAcceptanceDate)
        }
        statement.bindText(12, entity.matingType)
        // The flag is stored as an integer, with true written as 1 and false as 0. The readers
        // treat any nonzero value as true.
        val _tmp: Int = if (entity.isIsolated) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.notes)
        // Scores are widened from Float to Double because SQLite binding takes a Double. For
        // example, 3.5f is stored as 3.5, and a score of null stays NULL rather than becoming 0.
        val _tmpHoneyScore: Float? = entity.honeyScore
        if (_tmpHoneyScore == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, _tmpHoneyScore.toDouble())
        }
        // Same null-or-double encoding as honeyScore.
        val _tmpGentlenessScore: Float? = entity.gentlenessScore
        if (_tmpGentlenessScore == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpGentlenessScore.toDouble())
        }
        // Same null-or-double encoding as honeyScore.
        val _tmpSwarmScore: Float? = entity.swarmScore
        if (_tmpSwarmScore == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, _tmpSwarmScore.toDouble())
        }
        // Same null-or-double encoding as honeyScore.
        val _tmpHygieneScore: Float? = entity.hygieneScore
        if (_tmpHygieneScore == null) {
          statement.bindNull(18)
        } else {
          statement.bindDouble(18, _tmpHygieneScore.toDouble())
        }
        // The timestamp is written from the entity as it stands. Because REPLACE overwrites the
        // whole row, an upsert can move this value backwards if the entity carries an older value
        // than the stored one.
        statement.bindLong(19, entity.locallyModifiedAt)
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true. The insert or replace of this single row
   * therefore commits on its own, and Flows over queens query again afterwards.
   */
  public override suspend fun upsertQueen(queen: QueenEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfQueenEntity.insert(_connection, queen)
  }

  /**
   * The whole list is written inside one transaction. If one insert throws, the transaction is not
   * committed, so none of the rows from this call are kept. An empty list binds nothing and writes
   * no rows.
   */
  public override suspend fun upsertQueens(queens: List<QueenEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfQueenEntity.insert(_connection, queens)
  }

  /**
   * Emits every row of queens as a list, in whatever order SQLite returns them, because the query
   * has no ORDER BY. An empty table produces an empty list rather than null.
   */
  public override fun getAllQueens(): Flow<List<QueenEntity>> {
    val _sql: String = "SELECT * FROM queens"
    // createFlow is given inTransaction false and the table set {"queens"}. The block below runs
    // once when the Flow is collected, and again after each change to that table. Every run
    // prepares a new statement and builds a new list.
    return createFlow(__db, false, arrayOf("queens")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally makes sure the statement is closed even when a column lookup or a row
      // conversion throws.
      try {
        // Looking up column positions by name keeps the mapping correct however SELECT * orders
        // the columns. If a named column is missing, getColumnIndexOrThrow throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // The list starts empty and gains one entity per row, so zero matching rows yields an
        // empty list.
        val _result: MutableList<QueenEntity> = mutableListOf()
        // Each call to step moves to the next row and returns false once the rows are used up,
        // which ends the loop.
        while (_stmt.step()) {
          val _item: QueenEntity
          val _tmpId: String
          // Non-null String properties are read directly with getText, without an isNull check.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          // Nullable columns are tested with isNull before reading, so a stored NULL comes back as
          // Kotlin null instead of being read as text.
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          // The value is read as a Long and narrowed to Int, which keeps only the low 32 bits. Any
          // year that fits in an Int, such as 2023, comes back unchanged.
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          // A NULL hiveNumber becomes null. Otherwise the Long is narrowed to Int in the same way
          // as year.
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          // The flag is decoded as nonzero means true: 1 gives true, 0 gives false, and a stored 2
          // would also give true.
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          // Reading the Double and narrowing it to Float reverses the widening done in bind. For
          // example, 0.1f is stored as the double nearest to that float and turns back into 0.1f.
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          // Read as a Long with no narrowing, matching bindLong in the adapter.
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          // The arguments are positional, so their order must match the parameter order of
          // QueenEntity's constructor. If two String arguments were swapped, the code would still
          // compile but the fields would be silently mixed up.
          _item =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        // The finished list is the value this run of the Flow emits.
        _result
      } finally {
        // Closing the statement releases it back to SQLite before the connection is handed back.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the queens whose apiaryId equals the argument. Change tracking works per table, so a
   * write to any row of queens, even one belonging to another apiary, makes this query run and
   * emit again.
   */
  public override fun getQueensForApiary(apiaryId: String): Flow<List<QueenEntity>> {
    val _sql: String = "SELECT * FROM queens WHERE apiaryId = ?"
    // The Flow setup, re-running and closing all work as in getAllQueens; only the WHERE clause
    // and its binding differ.
    return createFlow(__db, false, arrayOf("queens")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder in the query is bound at index 1.
        _stmt.bindText(_argIndex, apiaryId)
        // Column positions are looked up after binding. They depend only on the shape of the
        // result, not on the bound value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        val _result: MutableList<QueenEntity> = mutableListOf()
        // The row conversion here is the same as in getAllQueens. A change to the mapping of one
        // column has to be made in every read method of this class.
        while (_stmt.step()) {
          val _item: QueenEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _item =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the queen with this id, or null when none exists. The result can later switch between
   * null and a row as the table changes, for example after upsertQueen or deleteQueenById.
   */
  public override fun getQueenById(queenId: String): Flow<QueenEntity?> {
    val _sql: String = "SELECT * FROM queens WHERE id = ?"
    return createFlow(__db, false, arrayOf("queens")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the id at index 1 as text, so the lookup matches only an identical string.
        _stmt.bindText(_argIndex, queenId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // Only the first row is read. If more than one row had the same id, only the first one
        // SQLite returns would be used.
        val _result: QueenEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
        } else {
          // No matching row leads to a null emission, not to an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads once on a read-only connection without a transaction, then returns. Unlike getQueenById,
   * the result does not follow later writes.
   */
  public override suspend fun getQueenByIdOnce(queenId: String): QueenEntity? {
    val _sql: String = "SELECT * FROM queens WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The binding and conversion match getQueenById; only the way the query is run differs.
        _stmt.bindText(_argIndex, queenId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // Like getQueenById, this keeps at most the first row and returns null when none matches.
        val _result: QueenEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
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
   * Matches on hiveNumber alone, across every apiary, and only rows whose status is one of the
   * four listed strings. The query has no ORDER BY, so LIMIT 1 keeps one matching row, and which
   * one is not defined. For example, if two apiaries each have a LAYING queen in hive 7, either of
   * them may be returned.
   */
  public override fun getQueenByHiveNumber(hiveNumber: Int): Flow<QueenEntity?> {
    // The status strings are compared exactly. A row whose status is spelled differently, such as
    // in lower case, is not matched.
    val _sql: String = "SELECT * FROM queens WHERE hiveNumber = ? AND status IN ('LAYING', 'VIRGIN', 'LIVE', 'QUEEN_CELL') LIMIT 1"
    return createFlow(__db, false, arrayOf("queens")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int hive number is widened to Long to fit SQLite's integer binding.
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // A null emission means no row in an allowed status has this hive number. That includes
        // rows whose hiveNumber is NULL.
        val _result: QueenEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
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
   * A one-shot form of getQueenByHiveNumber with the same filter and the same undefined pick among
   * several matches.
   */
  public override suspend fun getQueenByHiveNumberOnce(apiaryId: String, hiveNumber: Int): QueenEntity? {
    // The two placeholders are filled in order: apiaryId first, then hiveNumber.
    val _sql: String =
        "SELECT * FROM queens WHERE apiaryId = ? AND hiveNumber = ? AND status IN ('LAYING', 'VIRGIN', 'LIVE', 'QUEEN_CELL') LIMIT 1"
    // Read-only and without a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        // The index moves to 2 for the hive number, matching the second placeholder.
        _argIndex = 2
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // Only the single row allowed by LIMIT 1 is read, and no match returns null.
        val _result: QueenEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _result =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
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
   * Returns a snapshot list of one apiary's queens, with the same filter as getQueensForApiary but
   * with no tracking of later changes. No match returns an empty list.
   */
  public override suspend fun getQueensForApiaryOnce(apiaryId: String): List<QueenEntity> {
    val _sql: String = "SELECT * FROM queens WHERE apiaryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The apiary id is bound as text at index 1.
        _stmt.bindText(_argIndex, apiaryId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfHiveId: Int = getColumnIndexOrThrow(_stmt, "hiveId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBreed: Int = getColumnIndexOrThrow(_stmt, "breed")
        val _columnIndexOfLine: Int = getColumnIndexOrThrow(_stmt, "line")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMarkColor: Int = getColumnIndexOrThrow(_stmt, "markColor")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _columnIndexOfHiveNumber: Int = getColumnIndexOrThrow(_stmt, "hiveNumber")
        val _columnIndexOfAcceptanceDate: Int = getColumnIndexOrThrow(_stmt, "acceptanceDate")
        val _columnIndexOfMatingType: Int = getColumnIndexOrThrow(_stmt, "matingType")
        val _columnIndexOfIsIsolated: Int = getColumnIndexOrThrow(_stmt, "isIsolated")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfHoneyScore: Int = getColumnIndexOrThrow(_stmt, "honeyScore")
        val _columnIndexOfGentlenessScore: Int = getColumnIndexOrThrow(_stmt, "gentlenessScore")
        val _columnIndexOfSwarmScore: Int = getColumnIndexOrThrow(_stmt, "swarmScore")
        val _columnIndexOfHygieneScore: Int = getColumnIndexOrThrow(_stmt, "hygieneScore")
        val _columnIndexOfLocallyModifiedAt: Int = getColumnIndexOrThrow(_stmt, "locallyModifiedAt")
        // An empty result leaves the list empty, so callers never receive null.
        val _result: MutableList<QueenEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueenEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpHiveId: String?
          if (_stmt.isNull(_columnIndexOfHiveId)) {
            _tmpHiveId = null
          } else {
            _tmpHiveId = _stmt.getText(_columnIndexOfHiveId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBreed: String
          _tmpBreed = _stmt.getText(_columnIndexOfBreed)
          val _tmpLine: String
          _tmpLine = _stmt.getText(_columnIndexOfLine)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMarkColor: String
          _tmpMarkColor = _stmt.getText(_columnIndexOfMarkColor)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          val _tmpHiveNumber: Int?
          if (_stmt.isNull(_columnIndexOfHiveNumber)) {
            _tmpHiveNumber = null
          } else {
            _tmpHiveNumber = _stmt.getLong(_columnIndexOfHiveNumber).toInt()
          }
          val _tmpAcceptanceDate: String?
          if (_stmt.isNull(_columnIndexOfAcceptanceDate)) {
            _tmpAcceptanceDate = null
          } else {
            _tmpAcceptanceDate = _stmt.getText(_columnIndexOfAcceptanceDate)
          }
          val _tmpMatingType: String
          _tmpMatingType = _stmt.getText(_columnIndexOfMatingType)
          val _tmpIsIsolated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIsolated).toInt()
          _tmpIsIsolated = _tmp != 0
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpHoneyScore: Float?
          if (_stmt.isNull(_columnIndexOfHoneyScore)) {
            _tmpHoneyScore = null
          } else {
            _tmpHoneyScore = _stmt.getDouble(_columnIndexOfHoneyScore).toFloat()
          }
          val _tmpGentlenessScore: Float?
          if (_stmt.isNull(_columnIndexOfGentlenessScore)) {
            _tmpGentlenessScore = null
          } else {
            _tmpGentlenessScore = _stmt.getDouble(_columnIndexOfGentlenessScore).toFloat()
          }
          val _tmpSwarmScore: Float?
          if (_stmt.isNull(_columnIndexOfSwarmScore)) {
            _tmpSwarmScore = null
          } else {
            _tmpSwarmScore = _stmt.getDouble(_columnIndexOfSwarmScore).toFloat()
          }
          val _tmpHygieneScore: Float?
          if (_stmt.isNull(_columnIndexOfHygieneScore)) {
            _tmpHygieneScore = null
          } else {
            _tmpHygieneScore = _stmt.getDouble(_columnIndexOfHygieneScore).toFloat()
          }
          val _tmpLocallyModifiedAt: Long
          _tmpLocallyModifiedAt = _stmt.getLong(_columnIndexOfLocallyModifiedAt)
          _item =
              QueenEntity(_tmpId,_tmpApiaryId,_tmpHiveId,_tmpStatus,_tmpBreed,_tmpLine,_tmpYear,_tmpMarkColor,_tmpStats,_tmpHiveNumber,_tmpAcceptanceDate,_tmpMatingType,_tmpIsIsolated,_tmpNotes,_tmpHoneyScore,_tmpGentlenessScore,_tmpSwarmScore,_tmpHygieneScore,_tmpLocallyModifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every queen row for the apiary inside a write transaction. An apiary with no rows
   * deletes nothing and does not throw.
   */
  public override suspend fun clearQueens(apiaryId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM queens WHERE apiaryId = ?"
    // use closes the statement once step returns, or if binding throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, apiaryId)
      // A DELETE produces no rows, so a single step runs it. The boolean result is ignored.
      _stmt.step()
    }
  }

  /**
   * Deletes the apiary's rows whose id is not in serverIds. Rows of other apiaries are never
   * touched, because apiaryId is also part of the WHERE clause.
   */
  public override suspend fun deleteStaleQueens(apiaryId: String, serverIds: List<String>): Unit {
    // The SQL is built before the transaction because the number of placeholders depends on how
    // many ids are given.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM queens WHERE apiaryId = ? AND id NOT IN (")
    val _inputSize: Int = serverIds.size
    // Adds one placeholder per id, separated by commas. For example, with serverIds ["a","b","c"]
    // the statement ends with "id NOT IN (?,?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The delete runs in a read-write transaction, like the other writes.
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // apiaryId takes index 1, so the ids start at index 2.
        _stmt.bindText(_argIndex, apiaryId)
        _argIndex = 2
        // The ids are bound in list order. Tracing ["a","b"]: "a" goes to 2, "b" goes to 3, and
        // the index ends at 4.
        for (_item: String in serverIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the delete. The number of removed rows is not returned.
        _stmt.step()
      }
    }
  }

  /**
   * Sets status, hiveId and acceptanceDate on the row with queenId and returns the number of rows
   * changed. An unknown id returns 0. locallyModifiedAt is not touched here;
   * updateLocallyModifiedAt sets it separately.
   */
  public override suspend fun updateSelective(
    queenId: String,
    status: String,
    hiveId: String?,
    acceptanceDate: String?,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE queens SET status = ?, hiveId = ?, acceptanceDate = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Index 1 is status, matching the first SET placeholder.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // A null hiveId is written as NULL, which clears the stored value instead of keeping it.
      if (hiveId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, hiveId)
      }
      _argIndex = 3
      // The same rule applies to acceptanceDate: passing null clears the column.
      if (acceptanceDate == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, acceptanceDate)
      }
      _argIndex = 4
      // queenId fills the fourth placeholder, which belongs to the WHERE clause.
      _stmt.bindText(_argIndex, queenId)
      // step runs the UPDATE once. The change count is read on the same connection right after it.
      _stmt.step()
      // This returns SQLite's change count for the UPDATE just run on this connection. It is read
      // straight after step, before any other statement runs, so it reflects only this UPDATE.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * A null hiveNumber clears the column. Such a queen can then no longer be found by
   * getQueenByHiveNumber or getQueenByHiveNumberOnce.
   */
  public override suspend fun updateHiveNumber(queenId: String, hiveNumber: Int?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE queens SET hiveNumber = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (hiveNumber == null) {
        _stmt.bindNull(_argIndex)
      } else {
        // The Int is widened to Long to fit the integer binding.
        _stmt.bindLong(_argIndex, hiveNumber.toLong())
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, queenId)
      // Nothing is returned, so the caller cannot tell whether queenId matched a row. An unknown
      // id changes nothing.
      _stmt.step()
    }
  }

  /**
   * Changes only the locallyModifiedAt column of one row, inside a write transaction. An unknown
   * queenId leaves the table unchanged.
   */
  public override suspend fun updateLocallyModifiedAt(queenId: String, timestamp: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE queens SET locallyModifiedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The timestamp is stored exactly as given; no clock is read here.
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindText(_argIndex, queenId)
      _stmt.step()
    }
  }

  /**
   * Removes the row whose id matches, if there is one. Flows that emitted that queen, such as
   * getQueenById, can then emit null.
   */
  public override suspend fun deleteQueenById(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM queens WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step runs the delete. Deleting an id that is not present has no effect and does
      // not throw.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * The list is empty because every property of QueenEntity binds directly as text, a number or
     * a 0/1 flag, so this DAO asks for no converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
