package com.norsavia.data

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
public class QueenTemplateDao_Impl(
    __db: RoomDatabase,
) : QueenTemplateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfQueenTemplateEntity: EntityInsertAdapter<QueenTemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfQueenTemplateEntity = object : EntityInsertAdapter<QueenTemplateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `queen_templates` (`id`,`name`,`stepsJson`,`isActive`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QueenTemplateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.stepsJson)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  public override suspend fun upsertTemplate(template: QueenTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueenTemplateEntity.insert(_connection, template)
  }

  public override suspend fun upsertTemplates(templates: List<QueenTemplateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueenTemplateEntity.insert(_connection, templates)
  }

  public override fun getAllTemplates(): Flow<List<QueenTemplateEntity>> {
    val _sql: String = "SELECT * FROM queen_templates ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("queen_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStepsJson: Int = getColumnIndexOrThrow(_stmt, "stepsJson")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<QueenTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueenTemplateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStepsJson: String
          _tmpStepsJson = _stmt.getText(_columnIndexOfStepsJson)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _item = QueenTemplateEntity(_tmpId,_tmpName,_tmpStepsJson,_tmpIsActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getActiveTemplate(): Flow<QueenTemplateEntity?> {
    val _sql: String = "SELECT * FROM queen_templates WHERE isActive = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("queen_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStepsJson: Int = getColumnIndexOrThrow(_stmt, "stepsJson")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: QueenTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStepsJson: String
          _tmpStepsJson = _stmt.getText(_columnIndexOfStepsJson)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _result = QueenTemplateEntity(_tmpId,_tmpName,_tmpStepsJson,_tmpIsActive)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTemplateByIdOnce(id: String): QueenTemplateEntity? {
    val _sql: String = "SELECT * FROM queen_templates WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStepsJson: Int = getColumnIndexOrThrow(_stmt, "stepsJson")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: QueenTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStepsJson: String
          _tmpStepsJson = _stmt.getText(_columnIndexOfStepsJson)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _result = QueenTemplateEntity(_tmpId,_tmpName,_tmpStepsJson,_tmpIsActive)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deactivateAllTemplates(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE queen_templates SET isActive = 0"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public override suspend fun activateTemplate(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE queen_templates SET isActive = 1 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteTemplateById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM queen_templates WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
