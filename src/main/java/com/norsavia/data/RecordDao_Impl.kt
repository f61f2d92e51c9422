package com.norsavia.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class RecordDao_Impl(
  __db: RoomDatabase,
) : RecordDao {
  private val __db: RoomDatabase

  private val __converters: Converters = Converters()

  private val __insertAdapterOfRecordEntity: EntityInsertAdapter<RecordEntity>

  private val __deleteAdapterOfRecordEntity: EntityDeleteOrUpdateAdapter<RecordEntity>

  private val __updateAdapterOfRecordEntity: EntityDeleteOrUpdateAdapter<RecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecordEntity = object : EntityInsertAdapter<RecordEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `records` (`id`,`apiaryId`,`filePath`,`localTimestamp`,`syncStatus`,`mode`,`serverRecordId`,`processingStatus`,`transcript`,`answer`,`triggerCommand`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.apiaryId)
        statement.bindText(3, entity.filePath)
        statement.bindText(4, entity.localTimestamp)
        statement.bindText(5, __converters.fromSyncStatus(entity.syncStatus))
        statement.bindText(6, __converters.fromRecordMode(entity.mode))
        val _tmpServerRecordId: String? = entity.serverRecordId
        if (_tmpServerRecordId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpServerRecordId)
        }
        val _tmpProcessingStatus: String? = entity.processingStatus
        if (_tmpProcessingStatus == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpProcessingStatus)
        }
        val _tmpTranscript: String? = entity.transcript
        if (_tmpTranscript == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTranscript)
        }
        val _tmpAnswer: String? = entity.answer
        if (_tmpAnswer == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAnswer)
        }
        val _tmpTriggerCommand: String? = entity.triggerCommand
        if (_tmpTriggerCommand == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpTriggerCommand)
        }
      }
    }
    this.__deleteAdapterOfRecordEntity = object : EntityDeleteOrUpdateAdapter<RecordEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `records` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfRecordEntity = object : EntityDeleteOrUpdateAdapter<RecordEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `records` SET `id` = ?,`apiaryId` = ?,`filePath` = ?,`localTimestamp` = ?,`syncStatus` = ?,`mode` = ?,`serverRecordId` = ?,`processingStatus` = ?,`transcript` = ?,`answer` = ?,`triggerCommand` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.apiaryId)
        statement.bindText(3, entity.filePath)
        statement.bindText(4, entity.localTimestamp)
        statement.bindText(5, __converters.fromSyncStatus(entity.syncStatus))
        statement.bindText(6, __converters.fromRecordMode(entity.mode))
        val _tmpServerRecordId: String? = entity.serverRecordId
        if (_tmpServerRecordId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpServerRecordId)
        }
        val _tmpProcessingStatus: String? = entity.processingStatus
        if (_tmpProcessingStatus == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpProcessingStatus)
        }
        val _tmpTranscript: String? = entity.transcript
        if (_tmpTranscript == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTranscript)
        }
        val _tmpAnswer: String? = entity.answer
        if (_tmpAnswer == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAnswer)
        }
        val _tmpTriggerCommand: String? = entity.triggerCommand
        if (_tmpTriggerCommand == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpTriggerCommand)
        }
        statement.bindText(12, entity.id)
      }
    }
  }

  public override suspend fun insert(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfRecordEntity.insert(_connection, record)
  }

  public override suspend fun delete(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfRecordEntity.handle(_connection, record)
  }

  public override suspend fun update(record: RecordEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfRecordEntity.handle(_connection, record)
  }

  public override fun getPendingRecords(): Flow<List<RecordEntity>> {
    val _sql: String = "SELECT * FROM records WHERE syncStatus = 'SYNCING' ORDER BY localTimestamp ASC"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingRecordsSync(): List<RecordEntity> {
    val _sql: String =
        "SELECT * FROM records WHERE syncStatus = 'SYNCING' AND (processingStatus IS NULL OR (processingStatus != 'CANCELLED' AND processingStatus != 'DONE')) ORDER BY localTimestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getRecordsByApiary(apiaryId: String): Flow<List<RecordEntity>> {
    val _sql: String = "SELECT * FROM records WHERE apiaryId = ? ORDER BY localTimestamp DESC"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordByIdSync(id: String): RecordEntity? {
    val _sql: String = "SELECT * FROM records WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: RecordEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _result =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordByServerId(serverId: String): RecordEntity? {
    val _sql: String = "SELECT * FROM records WHERE serverRecordId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, serverId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: RecordEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _result =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordByPathSync(path: String): RecordEntity? {
    val _sql: String = "SELECT * FROM records WHERE filePath = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: RecordEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _result =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getActiveRecordsCombined(apiaryId: String): Flow<List<RecordEntity>> {
    val _sql: String =
        "SELECT * FROM records WHERE apiaryId = ? AND (syncStatus = 'SYNCING' OR syncStatus = 'ERROR' OR processingStatus = 'PROCESSING' OR processingStatus = 'NEEDS_CONFIRMATION' OR processingStatus = 'ERROR') ORDER BY localTimestamp DESC"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getActiveProcessingRecords(): Flow<List<RecordEntity>> {
    val _sql: String =
        "SELECT * FROM records WHERE processingStatus = 'PROCESSING' OR processingStatus = 'NEEDS_CONFIRMATION' OR processingStatus = 'ERROR' OR syncStatus = 'ERROR'"
    return createFlow(__db, false, arrayOf("records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getProcessingRecordsOnce(): List<RecordEntity> {
    val _sql: String = "SELECT * FROM records WHERE processingStatus = 'PROCESSING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecordsByApiaryOnce(apiaryId: String): List<RecordEntity> {
    val _sql: String = "SELECT * FROM records WHERE apiaryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApiaryId: Int = getColumnIndexOrThrow(_stmt, "apiaryId")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfLocalTimestamp: Int = getColumnIndexOrThrow(_stmt, "localTimestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
        val _columnIndexOfProcessingStatus: Int = getColumnIndexOrThrow(_stmt, "processingStatus")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfAnswer: Int = getColumnIndexOrThrow(_stmt, "answer")
        val _columnIndexOfTriggerCommand: Int = getColumnIndexOrThrow(_stmt, "triggerCommand")
        val _result: MutableList<RecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpApiaryId: String
          _tmpApiaryId = _stmt.getText(_columnIndexOfApiaryId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpLocalTimestamp: String
          _tmpLocalTimestamp = _stmt.getText(_columnIndexOfLocalTimestamp)
          val _tmpSyncStatus: SyncStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncStatus)
          _tmpSyncStatus = __converters.toSyncStatus(_tmp)
          val _tmpMode: RecordMode
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __converters.toRecordMode(_tmp_1)
          val _tmpServerRecordId: String?
          if (_stmt.isNull(_columnIndexOfServerRecordId)) {
            _tmpServerRecordId = null
          } else {
            _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
          }
          val _tmpProcessingStatus: String?
          if (_stmt.isNull(_columnIndexOfProcessingStatus)) {
            _tmpProcessingStatus = null
          } else {
            _tmpProcessingStatus = _stmt.getText(_columnIndexOfProcessingStatus)
          }
          val _tmpTranscript: String?
          if (_stmt.isNull(_columnIndexOfTranscript)) {
            _tmpTranscript = null
          } else {
            _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          }
          val _tmpAnswer: String?
          if (_stmt.isNull(_columnIndexOfAnswer)) {
            _tmpAnswer = null
          } else {
            _tmpAnswer = _stmt.getText(_columnIndexOfAnswer)
          }
          val _tmpTriggerCommand: String?
          if (_stmt.isNull(_columnIndexOfTriggerCommand)) {
            _tmpTriggerCommand = null
          } else {
            _tmpTriggerCommand = _stmt.getText(_columnIndexOfTriggerCommand)
          }
          _item =
              RecordEntity(_tmpId,_tmpApiaryId,_tmpFilePath,_tmpLocalTimestamp,_tmpSyncStatus,_tmpMode,_tmpServerRecordId,_tmpProcessingStatus,_tmpTranscript,_tmpAnswer,_tmpTriggerCommand)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearRecords(apiaryId: String) {
    val _sql: String = "DELETE FROM records WHERE apiaryId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, apiaryId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
