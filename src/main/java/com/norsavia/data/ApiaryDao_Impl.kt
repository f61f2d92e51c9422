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
public class ApiaryDao_Impl(
  __db: RoomDatabase,
) : ApiaryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfApiaryEntity: EntityInsertAdapter<ApiaryEntity>

  private val __insertAdapterOfApiaryEntity_1: EntityInsertAdapter<ApiaryEntity>

  private val __deleteAdapterOfApiaryEntity: EntityDeleteOrUpdateAdapter<ApiaryEntity>

  private val __updateAdapterOfApiaryEntity: EntityDeleteOrUpdateAdapter<ApiaryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfApiaryEntity = object : EntityInsertAdapter<ApiaryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `apiaries` (`id`,`name`,`latitude`,`longitude`,`seasonalSummary`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ApiaryEntity) {
        __bindApiary(statement, entity)
      }
    }
    this.__insertAdapterOfApiaryEntity_1 = object : EntityInsertAdapter<ApiaryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `apiaries` (`id`,`name`,`latitude`,`longitude`,`seasonalSummary`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ApiaryEntity) {
        __bindApiary(statement, entity)
      }
    }
    this.__deleteAdapterOfApiaryEntity = object : EntityDeleteOrUpdateAdapter<ApiaryEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `apiaries` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ApiaryEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfApiaryEntity = object : EntityDeleteOrUpdateAdapter<ApiaryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `apiaries` SET `id` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`seasonalSummary` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ApiaryEntity) {
        __bindApiary(statement, entity)
        statement.bindText(6, entity.id)
      }
    }
  }

  private fun __bindApiary(statement: SQLiteStatement, entity: ApiaryEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(3)
    } else {
      statement.bindDouble(3, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(4)
    } else {
      statement.bindDouble(4, _tmpLongitude)
    }
    val _tmpSeasonalSummary: String? = entity.seasonalSummary
    if (_tmpSeasonalSummary == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpSeasonalSummary)
    }
  }

  private fun __readApiaries(_stmt: SQLiteStatement): List<ApiaryEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
    val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
    val _columnIndexOfSeasonalSummary: Int = getColumnIndexOrThrow(_stmt, "seasonalSummary")
    val _result: MutableList<ApiaryEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpLatitude: Double? = if (_stmt.isNull(_columnIndexOfLatitude)) null else _stmt.getDouble(_columnIndexOfLatitude)
      val _tmpLongitude: Double? = if (_stmt.isNull(_columnIndexOfLongitude)) null else _stmt.getDouble(_columnIndexOfLongitude)
      val _tmpSeasonalSummary: String? = if (_stmt.isNull(_columnIndexOfSeasonalSummary)) null else _stmt.getText(_columnIndexOfSeasonalSummary)
      _result.add(ApiaryEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfName), _tmpLatitude,
          _tmpLongitude, _tmpSeasonalSummary))
    }
    return _result
  }

  public override suspend fun insert(apiary: ApiaryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfApiaryEntity.insert(_connection, apiary)
  }

  public override suspend fun insertIgnore(apiary: ApiaryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfApiaryEntity_1.insert(_connection, apiary)
  }

  public override suspend fun update(apiary: ApiaryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfApiaryEntity.handle(_connection, apiary)
  }

  public override suspend fun delete(apiary: ApiaryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfApiaryEntity.handle(_connection, apiary)
  }

  public override fun getAllApiaries(): Flow<List<ApiaryEntity>> {
    val _sql: String = "SELECT * FROM apiaries ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("apiaries")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readApiaries(_stmt) }
    }
  }

  public override suspend fun getAllApiariesOnce(): List<ApiaryEntity> {
    val _sql: String = "SELECT * FROM apiaries ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readApiaries(_stmt) }
    }
  }

  public override fun getApiaryById(id: String): Flow<ApiaryEntity?> {
    val _sql: String = "SELECT * FROM apiaries WHERE id = ?"
    return createFlow(__db, false, arrayOf("apiaries")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, id)
        __readApiaries(_stmt).firstOrNull()
      }
    }
  }

  public override suspend fun getApiaryByIdOnce(id: String): ApiaryEntity? {
    val _sql: String = "SELECT * FROM apiaries WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, id)
        __readApiaries(_stmt).firstOrNull()
      }
    }
  }

  public override suspend fun deleteApiary(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM apiaries WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM apiaries WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, id)
      _stmt.step()
    }
  }

  public override suspend fun updateCoordinates(
    id: String,
    lat: Double,
    lon: Double,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE apiaries SET latitude = ?, longitude = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindDouble(1, lat)
      _stmt.bindDouble(2, lon)
      _stmt.bindText(3, id)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
