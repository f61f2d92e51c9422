package com.norsavia.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDatabase_Impl : AppDatabase() {
  private val _apiaryDao: Lazy<ApiaryDao> = lazy {
    ApiaryDao_Impl(this)
  }

  private val _hiveDao: Lazy<HiveDao> = lazy {
    HiveDao_Impl(this)
  }

  private val _queenDao: Lazy<QueenDao> = lazy {
    QueenDao_Impl(this)
  }

  private val _recordDao: Lazy<RecordDao> = lazy {
    RecordDao_Impl(this)
  }

  private val _inspectionDao: Lazy<InspectionDao> = lazy {
    InspectionDao_Impl(this)
  }

  private val _taskDao: Lazy<TaskDao> = lazy {
    TaskDao_Impl(this)
  }

  private val _reorgDao: Lazy<ReorgDao> = lazy {
    ReorgDao_Impl(this)
  }

  private val _queenBatchDao: Lazy<QueenBatchDao> = lazy {
    QueenBatchDao_Impl(this)
  }

  private val _queenTemplateDao: Lazy<QueenTemplateDao> = lazy {
    QueenTemplateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(21,
        "b2f4a8b2ce8330045a9322fb8745a0da", "43cbc9281fc0f769c9c552efb35419ba") {
      public override fun createAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `apiaries` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `seasonalSummary` TEXT, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `hives` (`id` TEXT NOT NULL, `apiaryId` TEXT NOT NULL, `hiveNumber` INTEGER NOT NULL, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `lastInspectionDate` TEXT NOT NULL, `queenStatus` TEXT, `batchId` TEXT, `rearingStage` TEXT, `locallyModifiedAt` INTEGER NOT NULL, `parentHiveId` TEXT, `pendingReorgId` TEXT, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `queens` (`id` TEXT NOT NULL, `apiaryId` TEXT NOT NULL, `hiveId` TEXT, `status` TEXT NOT NULL, `breed` TEXT NOT NULL, `line` TEXT NOT NULL, `year` INTEGER NOT NULL, `markColor` TEXT NOT NULL, `stats` TEXT NOT NULL, `hiveNumber` INTEGER, `acceptanceDate` TEXT, `matingType` TEXT NOT NULL, `isIsolated` INTEGER NOT NULL, `notes` TEXT NOT NULL, `honeyScore` REAL, `gentlenessScore` REAL, `swarmScore` REAL, `hygieneScore` REAL, `locallyModifiedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_queens_hiveId` ON `queens` (`hiveId`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `apiaryId` TEXT NOT NULL, `filePath` TEXT NOT NULL, `localTimestamp` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `mode` TEXT NOT NULL, `serverRecordId` TEXT, `processingStatus` TEXT, `transcript` TEXT, `answer` TEXT, `triggerCommand` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`apiaryId`) REFERENCES `apiaries`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_records_apiaryId` ON `records` (`apiaryId`)")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `inspections` (`id` TEXT NOT NULL, `hiveNumber` INTEGER NOT NULL, `date` TEXT NOT NULL, `transcription` TEXT NOT NULL, `observations` TEXT NOT NULL, `observationQuotes` TEXT NOT NULL, `completedTasks` TEXT NOT NULL, `plannedTasks` TEXT NOT NULL, `materials` TEXT NOT NULL, `plannedMaterials` TEXT NOT NULL, `locallyModifiedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `dueDate` TEXT, `status` TEXT NOT NULL, `priority` TEXT NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `reorg_operations` (`id` TEXT NOT NULL, `apiaryId` TEXT NOT NULL, `type` TEXT NOT NULL, `sourceHiveIds` TEXT NOT NULL, `targetHiveIds` TEXT NOT NULL, `survivedQueenHiveId` TEXT, `status` TEXT NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `queen_batches` (`id` TEXT NOT NULL, `apiaryId` TEXT NOT NULL, `name` TEXT NOT NULL, `starterHiveNumber` INTEGER, `breederQueenId` TEXT, `stage` TEXT NOT NULL, `graftedCount` INTEGER NOT NULL, `acceptedCount` INTEGER NOT NULL, `graftingDate` TEXT NOT NULL, `templateName` TEXT NOT NULL, `breed` TEXT, `completedSteps` TEXT, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `queen_templates` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `stepsJson` TEXT NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b2f4a8b2ce8330045a9322fb8745a0da')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `apiaries`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `hives`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `queens`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `records`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `inspections`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `tasks`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `reorg_operations`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `queen_batches`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `queen_templates`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        DBUtil.dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsApiaries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsApiaries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiaries.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiaries.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiaries.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiaries.put("seasonalSummary", TableInfo.Column("seasonalSummary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysApiaries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesApiaries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoApiaries: TableInfo = TableInfo("apiaries", _columnsApiaries, _foreignKeysApiaries,
            _indicesApiaries)
        val _existingApiaries: TableInfo = read(connection, "apiaries")
        if (!_infoApiaries.equals(_existingApiaries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |apiaries(com.norsavia.data.ApiaryEntity).
              | Expected:
              |""".trimMargin() + _infoApiaries + """
              |
              | Found:
              |""".trimMargin() + _existingApiaries)
        }
        val _columnsHives: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHives.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("apiaryId", TableInfo.Column("apiaryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("hiveNumber", TableInfo.Column("hiveNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("lastInspectionDate", TableInfo.Column("lastInspectionDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("queenStatus", TableInfo.Column("queenStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("batchId", TableInfo.Column("batchId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("rearingStage", TableInfo.Column("rearingStage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("locallyModifiedAt", TableInfo.Column("locallyModifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("parentHiveId", TableInfo.Column("parentHiveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHives.put("pendingReorgId", TableInfo.Column("pendingReorgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHives: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHives: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHives: TableInfo = TableInfo("hives", _columnsHives, _foreignKeysHives, _indicesHives)
        val _existingHives: TableInfo = read(connection, "hives")
        if (!_infoHives.equals(_existingHives)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |hives(com.norsavia.data.HiveEntity).
              | Expected:
              |""".trimMargin() + _infoHives + """
              |
              | Found:
              |""".trimMargin() + _existingHives)
        }
        val _columnsQueens: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsQueens.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("apiaryId", TableInfo.Column("apiaryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("hiveId", TableInfo.Column("hiveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("breed", TableInfo.Column("breed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("line", TableInfo.Column("line", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("year", TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("markColor", TableInfo.Column("markColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("stats", TableInfo.Column("stats", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("hiveNumber", TableInfo.Column("hiveNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("acceptanceDate", TableInfo.Column("acceptanceDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("matingType", TableInfo.Column("matingType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("isIsolated", TableInfo.Column("isIsolated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("honeyScore", TableInfo.Column("honeyScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("gentlenessScore", TableInfo.Column("gentlenessScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("swarmScore", TableInfo.Column("swarmScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("hygieneScore", TableInfo.Column("hygieneScore", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueens.put("locallyModifiedAt", TableInfo.Column("locallyModifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQueens: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueens: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQueens.add(TableInfo.Index("index_queens_hiveId", false, listOf("hiveId"),
            listOf("ASC")))
        val _infoQueens: TableInfo = TableInfo("queens", _columnsQueens, _foreignKeysQueens,
            _indicesQueens)
        val _existingQueens: TableInfo = read(connection, "queens")
        if (!_infoQueens.equals(_existingQueens)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |queens(com.norsavia.data.QueenEntity).
              | Expected:
              |""".trimMargin() + _infoQueens + """
              |
              | Found:
              |""".trimMargin() + _existingQueens)
        }
        val _columnsRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("apiaryId", TableInfo.Column("apiaryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("localTimestamp", TableInfo.Column("localTimestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("serverRecordId", TableInfo.Column("serverRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("processingStatus", TableInfo.Column("processingStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("transcript", TableInfo.Column("transcript", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("answer", TableInfo.Column("answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("triggerCommand", TableInfo.Column("triggerCommand", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRecords.add(TableInfo.ForeignKey("apiaries", "NO ACTION", "NO ACTION",
            listOf("apiaryId"), listOf("id")))
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecords.add(TableInfo.Index("index_records_apiaryId", false, listOf("apiaryId"),
            listOf("ASC")))
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords,
            _indicesRecords)
        val _existingRecords: TableInfo = read(connection, "records")
        if (!_infoRecords.equals(_existingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |records(com.norsavia.data.RecordEntity).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        val _columnsInspections: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInspections.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("hiveNumber", TableInfo.Column("hiveNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("transcription", TableInfo.Column("transcription", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("observations", TableInfo.Column("observations", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("observationQuotes", TableInfo.Column("observationQuotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("completedTasks", TableInfo.Column("completedTasks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("plannedTasks", TableInfo.Column("plannedTasks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("materials", TableInfo.Column("materials", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("plannedMaterials", TableInfo.Column("plannedMaterials", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInspections.put("locallyModifiedAt", TableInfo.Column("locallyModifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInspections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInspections: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInspections: TableInfo = TableInfo("inspections", _columnsInspections,
            _foreignKeysInspections, _indicesInspections)
        val _existingInspections: TableInfo = read(connection, "inspections")
        if (!_infoInspections.equals(_existingInspections)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |inspections(com.norsavia.data.InspectionEntity).
              | Expected:
              |""".trimMargin() + _infoInspections + """
              |
              | Found:
              |""".trimMargin() + _existingInspections)
        }
        val _columnsTasks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("dueDate", TableInfo.Column("dueDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("priority", TableInfo.Column("priority", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks,
            _indicesTasks)
        val _existingTasks: TableInfo = read(connection, "tasks")
        if (!_infoTasks.equals(_existingTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tasks(com.norsavia.data.TaskEntity).
              | Expected:
              |""".trimMargin() + _infoTasks + """
              |
              | Found:
              |""".trimMargin() + _existingTasks)
        }
        val _columnsReorgOperations: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReorgOperations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("apiaryId", TableInfo.Column("apiaryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("sourceHiveIds", TableInfo.Column("sourceHiveIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("targetHiveIds", TableInfo.Column("targetHiveIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("survivedQueenHiveId", TableInfo.Column("survivedQueenHiveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReorgOperations.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReorgOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReorgOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReorgOperations: TableInfo = TableInfo("reorg_operations",
            _columnsReorgOperations, _foreignKeysReorgOperations, _indicesReorgOperations)
        val _existingReorgOperations: TableInfo = read(connection, "reorg_operations")
        if (!_infoReorgOperations.equals(_existingReorgOperations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |reorg_operations(com.norsavia.data.ReorgOperationEntity).
              | Expected:
              |""".trimMargin() + _infoReorgOperations + """
              |
              | Found:
              |""".trimMargin() + _existingReorgOperations)
        }
        val _columnsQueenBatches: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsQueenBatches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("apiaryId", TableInfo.Column("apiaryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("starterHiveNumber", TableInfo.Column("starterHiveNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("breederQueenId", TableInfo.Column("breederQueenId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("graftedCount", TableInfo.Column("graftedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("acceptedCount", TableInfo.Column("acceptedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("graftingDate", TableInfo.Column("graftingDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("templateName", TableInfo.Column("templateName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("breed", TableInfo.Column("breed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenBatches.put("completedSteps", TableInfo.Column("completedSteps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQueenBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueenBatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQueenBatches: TableInfo = TableInfo("queen_batches", _columnsQueenBatches,
            _foreignKeysQueenBatches, _indicesQueenBatches)
        val _existingQueenBatches: TableInfo = read(connection, "queen_batches")
        if (!_infoQueenBatches.equals(_existingQueenBatches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |queen_batches(com.norsavia.data.QueenBatchEntity).
              | Expected:
              |""".trimMargin() + _infoQueenBatches + """
              |
              | Found:
              |""".trimMargin() + _existingQueenBatches)
        }
        val _columnsQueenTemplates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsQueenTemplates.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenTemplates.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenTemplates.put("stepsJson", TableInfo.Column("stepsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueenTemplates.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQueenTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueenTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQueenTemplates: TableInfo = TableInfo("queen_templates", _columnsQueenTemplates,
            _foreignKeysQueenTemplates, _indicesQueenTemplates)
        val _existingQueenTemplates: TableInfo = read(connection, "queen_templates")
        if (!_infoQueenTemplates.equals(_existingQueenTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |queen_templates(com.norsavia.data.QueenTemplateEntity).
              | Expected:
              |""".trimMargin() + _infoQueenTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingQueenTemplates)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "apiaries", "hives", "queens",
        "records", "inspections", "tasks", "reorg_operations", "queen_batches", "queen_templates")
  }

  public override fun clearAllTables() {
    super.performClear(true, "apiaries", "hives", "queens", "records", "inspections", "tasks",
        "reorg_operations", "queen_batches", "queen_templates")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ApiaryDao::class, ApiaryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HiveDao::class, HiveDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QueenDao::class, QueenDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordDao::class, RecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InspectionDao::class, InspectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReorgDao::class, ReorgDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QueenBatchDao::class, QueenBatchDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QueenTemplateDao::class, QueenTemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun apiaryDao(): ApiaryDao = _apiaryDao.value

  public override fun hiveDao(): HiveDao = _hiveDao.value

  public override fun queenDao(): QueenDao = _queenDao.value

  public override fun recordDao(): RecordDao = _recordDao.value

  public override fun inspectionDao(): InspectionDao = _inspectionDao.value

  public override fun taskDao(): TaskDao = _taskDao.value

  public override fun reorgDao(): ReorgDao = _reorgDao.value

  public override fun queenBatchDao(): QueenBatchDao = _queenBatchDao.value

  public override fun queenTemplateDao(): QueenTemplateDao = _queenTemplateDao.value
}
