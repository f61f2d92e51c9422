/*
 * Keeps the local DAO tables as what the app reads, and sends each change to the REST API after
 * writing it locally. Queen and inspection writes stamp locallyModifiedAt and reset it to 0 once
 * the server accepts them; a pull within 45 seconds of such a stamp keeps the local fields.
 * startPollingData runs syncDataOnce every 10 seconds, pulling apiaries, hives, inspections,
 * queens, queen batches and tasks, and removing local rows the server no longer lists. Deletions
 * are first queued as tombstones in PendingDeletionManager so that pulls skip older server copies.
 * Merges and splits are applied locally, then sent as one batch of master commands.
 */
package com.norsavia.repository

import android.content.Context
import android.util.Log

import com.norsavia.data.ApiaryDao
import com.norsavia.data.ApiaryEntity
import com.norsavia.data.HiveDao
import com.norsavia.data.HiveEntity
import com.norsavia.data.InspectionDao
import com.norsavia.data.InspectionEntity
import com.norsavia.data.QueenBatchDao
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.QueenDao
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.ReorgDao
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.SyncStatus
import com.norsavia.data.TaskDao
import com.norsavia.network.ApiaryApiService
import com.norsavia.network.InspectionPatchRequest
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.QueenPatchRequest
import com.norsavia.network.toDto
import com.norsavia.network.toEntity
import com.norsavia.sync.PendingDeletion
import com.norsavia.sync.PendingDeletionManager
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import java.io.File

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no mutable state of its own: calls affect each other only through the DAO tables, the
 * tombstone list and the locallyModifiedAt stamps.
 */
class OfflineRepository(
    private val apiaryDao: ApiaryDao,
    private val hiveDao: HiveDao,
    private val recordDao: RecordDao,
    private val inspectionDao: InspectionDao,
    private val queenDao: QueenDao,
    private val taskDao: TaskDao,
    reorganizationDao: ReorgDao,
    private val queenBatchDao: QueenBatchDao,
    apiService: ApiaryApiService
) {
    private val reorgDao = reorganizationDao
    private val api = apiService

    /**
     * The read methods return the DAO Flows directly and never touch the network, so screens
     * update whenever a local write or a sync pull changes the tables.
     */
    fun getHivesForApiary(apiaryId: String): Flow<List<HiveEntity>> = 
        hiveDao.getHivesForApiary(apiaryId)

    fun getAllRecords(apiaryId: String): Flow<List<RecordEntity>> =
        recordDao.getRecordsByApiary(apiaryId)

    /**
     * Returns the DAO's all-inspections Flow unchanged; no filtering down to planned tasks happens
     * in this method.
     */
    fun getAllPlannedTasks(): Flow<List<InspectionEntity>> =
        inspectionDao.getAllInspections()

    fun getReorgOperations(apiaryId: String): Flow<List<ReorgOperationEntity>> =
        reorgDao.getOperationsForApiaryFlow(apiaryId)

    /**
     * Stores the operation locally only; nothing reaches the server until applyReorgStep turns it
     * into master commands and deletes the row.
     */
    suspend fun saveReorgOperation(operation: ReorgOperationEntity) {
        withContext(Dispatchers.IO) {
            reorgDao.insertOperation(operation)
        }
    }

    /**
     * Removes the operation from the local table only; no server call is made.
     */
    suspend fun deleteReorgOperation(operationId: String) {
        withContext(Dispatchers.IO) {
            reorgDao.deleteOperation(operationId)
        }
    }

    /**
     * Does nothing when no operation has this id; otherwise writes a copy with only the status
     * changed. A status of DONE makes applyReorgStep return without applying the operation.
     */
    suspend fun updateReorgOperationStatus(operationId: String, status: String) = withContext(Dispatchers.IO) {
        val op = reorgDao.getOperationById(operationId)
        if (op != null) {
            val updated = op.copy(status = status)
            reorgDao.updateOperation(updated)
        }
    }

    /**
     * Applies one merge or split to the local tables at once, then deletes the operation and sends
     * the collected commands in a single executeMasterCommands call. Hive ids are reduced to
     * numbers with extractNum, so both "a_7" and "7" mean hive 7. A missing operation, a DONE one,
     * or a merge without a parsable first target returns before anything changes; any other type
     * changes nothing but still deletes the operation. The result of executeMasterCommands is not
     * inspected here.
     */
    suspend fun applyReorgStep(context: Context, operationId: String, apiaryId: String) {
        withContext(Dispatchers.IO) {
            val op = reorgDao.getOperationById(operationId) ?: return@withContext
            if (op.status == "DONE") return@withContext

            // Both times are taken once so every hive row and history entry of this step share
            // them: nowMs is the millisecond stamp passed to the hive updates, nowIso the text
            // date stored in entities and commands.
            val nowMs = System.currentTimeMillis()
            val nowIso = Instant.now().toString()

            // Commands are added in the same order as the local changes; each map becomes one
            // element of the command list in the request body.
            val masterCommands = mutableListOf<Map<String, Any>>()

            when (op.type) {
                "MERGE" -> {
                    // A merge uses only the first target id; any further targets are ignored.
                    val targetHiveId = op.targetHiveIds.firstOrNull() ?: return@withContext
                    // For example a target id of "apiary_12" gives 12, while an id with no number
                    // after its last underscore ends the step here before any change.
                    val targetNum = extractNum(targetHiveId) ?: return@withContext

                    // 1. Мгновенно обрабатываем все семьи-источники
                    op.sourceHiveIds.forEach { sourceHiveId ->
                        val sourceNum = extractNum(sourceHiveId) ?: return@forEach

                        // Если это НЕ та матка, которая выжила, переводим ее в банк / расформировываем
                        if (sourceHiveId != op.survivedQueenHiveId) {
                            val queen = queenDao.getQueenByHiveNumberOnce(apiaryId, sourceNum)
                            if (queen != null) {
                                // Banking through updateQueenStatus clears the queen's hive
                                // number, sets her old hive RED/MISSING and sends a separate
                                // PATCH. For a plain source the RED is overwritten with MERGED
                                // just below; for the target hive it is overwritten with GREEN
                                // after the loop.
                                updateQueenStatus(apiaryId, queen.id, "BANKED", null, null)
                            }
                        }
                        // The target hive may also appear among the sources; its queen is banked
                        // above unless it survives, and it is skipped here so it is not marked MERGED.
                        if (sourceNum == targetNum) return@forEach // Пропускаем основную/целевую семью

                        // Меняем статус выбывшей семьи на локальном клиенте мгновенно
                        hiveDao.updateHiveQueenStatus(apiaryId, sourceNum, "MERGED", "MISSING", nowMs)
                        // The command carries only the new hive status; the local queen status
                        // MISSING is not part of it.
                        masterCommands.add(mapOf(
                            "action" to "UPDATE_HIVE",
                            "hiveNumber" to sourceNum,
                            "status" to "MERGED"
                        ))
                    }

                    // Переводим целевую семью в статус обычного зеленого улья
                    hiveDao.updateHiveQueenStatus(apiaryId, targetNum, "GREEN", "LAYING", nowMs)
                    // The target is set GREEN/LAYING even when no surviving queen is recorded or
                    // found.
                    masterCommands.add(mapOf(
                        "action" to "UPDATE_HIVE",
                        "hiveNumber" to targetNum,
                        "status" to "GREEN"
                    ))

                    // Перемещаем оставшуюся матку в целевой улей
                    val survivedQueenHiveId = op.survivedQueenHiveId
                    // The survivor was skipped by the banking step in the loop, so she is still
                    // found under her source hive number here.
                    if (survivedQueenHiveId != null) {
                        val survivedNum = extractNum(survivedQueenHiveId)
                        if (survivedNum != null) {
                            val sq = queenDao.getQueenByHiveNumberOnce(apiaryId, survivedNum)
                            if (sq != null) {
                                // The surviving queen moves to the target hive; this runs after
                                // the target is set GREEN, and the LAYING branch sets it
                                // GREEN/LAYING again.
                                updateQueenStatus(apiaryId, sq.id, "LAYING", targetNum, null)
                            }
                        }
                    }

                    // Формируем историю объединения
                    val sourceNums = op.sourceHiveIds.mapNotNull { extractNum(it) }
                    // joinToString puts the number sign before every number after the first, and
                    // the leading literal covers the first; sources 3 and 5 merged into 5 give the
                    // numbers 3, 5 followed by 5.
                    val text = "Объединение ульев №" + sourceNums.joinToString(", №") + " → №" + targetNum
                    // The local history entry gets its own random id, while the CREATE_INSPECTION
                    // command below carries no id, so the local entry and the one sent are not
                    // linked by id.
                    saveReorgHistory(apiaryId, targetNum, text, nowIso)

                    masterCommands.add(mapOf(
                        "action" to "CREATE_INSPECTION",
                        "hiveNumber" to targetNum,
                        "transcript" to text,
                        "localTimestamp" to nowIso,
                        "doneTasks" to listOf(mapOf("text" to text))
                    ))
                }
                "SPLIT" -> {
                    // Null when there is no source id or its number cannot be parsed; in that case
                    // every parsable target is created as a new hive.
                    val sourceHiveNum = op.sourceHiveIds.firstOrNull()?.let { extractNum(it) }

                    // A target with the source's own number is skipped because that hive already
                    // exists; source "a_4" with targets "a_4" and "a_9" creates only hive 9.
                    op.targetHiveIds.forEach { targetHiveId ->
                        val targetNum = extractNum(targetHiveId) ?: return@forEach
                        // Если номер отличается от исходного улья, локально создаём новый улей
                        if (sourceHiveNum == null || targetNum != sourceHiveNum) {
                            // The id is built by hiveId so it has the same form as the ids
                            // updateQueenStatus builds, while parentHiveId keeps the raw first
                            // source id, not its number.
                            val target = HiveEntity(
                                id = hiveId(apiaryId, targetNum),
                                apiaryId = apiaryId,
                                hiveNumber = targetNum,
                                status = "GREEN",
                                lastInspectionDate = nowIso,
                                queenStatus = "MISSING",
                                locallyModifiedAt = nowMs,
                                parentHiveId = op.sourceHiveIds.firstOrNull()
                            )
                            // Inserted locally right away, so the new hive is shown before the
                            // server has answered.
                            hiveDao.insertHives(listOf(target))
                            // Only the number and GREEN status are sent; the local MISSING queen
                            // status and parent link are not part of the command.
                            masterCommands.add(mapOf(
                                "action" to "CREATE_HIVE",
                                "hiveNumber" to targetNum,
                                "status" to "GREEN"
                            ))
                        }
                    }

                    val targetNums = op.targetHiveIds.mapNotNull { extractNum(it) }
                    // A missing source number appears as a question mark in the text, but then the
                    // history and inspection command below are skipped.
                    val text = "Разделение улья №" + (sourceHiveNum ?: "?") + " → №" + targetNums.joinToString(", №")
                    if (sourceHiveNum != null) {
                        saveReorgHistory(apiaryId, sourceHiveNum, text, nowIso)
                        masterCommands.add(mapOf(
                            "action" to "CREATE_INSPECTION",
                            "hiveNumber" to sourceHiveNum,
                            "transcript" to text,
                            "localTimestamp" to nowIso,
                            "doneTasks" to listOf(mapOf("text" to text))
                        ))
                    }
                }
            }

            // Удаляем оптимистичную операцию с экрана
            reorgDao.deleteOperation(op.id)

            // Отправляем мастер-команды на сервер
            if (masterCommands.isNotEmpty()) {
                // Waits for the server inside this IO context. On success executeMasterCommands
                // also runs syncDataOnce; hives written here carry nowMs, so that pull keeps their
                // local status for 45 seconds, and a MERGED hive keeps it for as long as its stamp
                // is non-zero.
                executeMasterCommands(context, apiaryId, masterCommands)
            }
        }
    }

    // Номер улья: либо сам идентификатор, либо его часть после последнего "_"
    private fun extractNum(id: String): Int? {
        // Examples: "7" gives 7, "apiary_12" gives 12, and "abc" or "a_b" give null.
        return id.toIntOrNull() ?: id.substringAfterLast("_").toIntOrNull()
    }

    private fun hiveId(apiaryId: String, hiveNumber: Int): String {
        // Must keep the apiaryId_number form, because updateQueenStatus builds queen hive ids the
        // same way and hive lookups rely on matching strings.
        return "${apiaryId}_$hiveNumber"
    }

    /**
     * Writes a local inspection whose only content is the text as the single element of
     * observationQuotes; the other JSON fields hold empty object or array literals. It runs on the
     * caller's dispatcher, which in applyReorgStep is IO.
     */
    private suspend fun saveReorgHistory(apiaryId: String, hiveNumber: Int, text: String, nowIso: String) {
        val insp = InspectionEntity(
            id = UUID.randomUUID().toString(),
            hiveNumber = hiveNumber,
            date = nowIso,
            transcription = "",
            observations = "{}",
            observationQuotes = "[\"" + text + "\"]",
            plannedTasks = "[]",
            completedTasks = "[]"
        )
        inspectionDao.insertInspections(listOf(insp))
    }

    // Создаёт пасеку в локальной БД, если её ещё нет.
    suspend fun ensureApiaryExists(apiaryId: String) {
        withContext(Dispatchers.IO) {
            apiaryDao.insertIgnore(ApiaryEntity(id = apiaryId, name = DEFAULT_APIARY_NAME))
        }
    }

    /**
     * OFFLINE-FIRST PATTERN:
     * 1. Update Room immediately
     * 2. Sync to API via PATCH with specific fields
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun updateQueenStatus(
        apiaryId: String,
        queenId: String,
        status: String,
        hiveNumber: Int?,
        acceptanceDate: String?
    ): Boolean = withContext(Dispatchers.IO) {
        coroutineScope {
            // Any exception, including one from a DAO write, returns false; local writes already
            // made before it are not rolled back.
            try {
                Log.d(TAG, "OfflineRepo: updateQueenStatus queenId=$queenId, status=$status, hive=$hiveNumber")
                
                // 0. CAPTURE OLD HIVE (Needed for turning old hive RED)
                val oldHiveNumber = queenDao.getQueenByIdOnce(queenId)?.hiveNumber
                
                // 1. Prepare local updates
                val now = System.currentTimeMillis()
                // A null hiveNumber passes null as the new hive id to updateSelective.
                val newHiveId = hiveNumber?.let { "${apiaryId}_${it}" }
                
                // 2. UPDATE ROOM IMMEDIATELY
                val queenUpdated = queenDao.updateSelective(
                    queenId,
                    status,
                    newHiveId,
                    acceptanceDate
                )
                
                // hiveNumber is updated directly as Int.
                if (hiveNumber != null) {
                    // The queen's old hive number has already been read, so it is still known
                    // after this clears it. Only BANKED and LOST_DEAD clear the number; other
                    // statuses without a hive keep the current one.
                    queenDao.updateHiveNumber(queenId, hiveNumber)
                } else if (status == "BANKED" || status == "LOST_DEAD") {
                    queenDao.updateHiveNumber(queenId, null)
                }
                
                // 3. APPLY PROTECTION TIMESTAMP (Protect against polling refresh)
                queenDao.updateLocallyModifiedAt(queenId, now)
                
                Log.d(TAG, "Room: rows=$queenUpdated, locallyModifiedAt=$now")
                
                // 4. UPDATE HIVE
                if ((status == "LAYING" || status == "VIRGIN") && hiveNumber != null) {
                    // Both LAYING and VIRGIN queens make the hive GREEN with queen status LAYING.
                    hiveDao.updateHiveQueenStatus(apiaryId, hiveNumber, "GREEN", "LAYING", now)
                    Log.d(TAG, "Room: Hive #$hiveNumber -> GREEN/LAYING")
                }
                
                // For example, a queen in hive 4 who is banked turns hive 4 RED/MISSING. Moving a
                // LAYING queen from hive 3 to hive 8 changes hive 8 only; hive 3 is left as it
                // was.
                if ((status == "BANKED" || status == "LOST_DEAD") && oldHiveNumber != null) {
                    hiveDao.updateHiveQueenStatus(apiaryId, oldHiveNumber, "RED", "MISSING", now)
                    Log.d(TAG, "Room: Old hive #$oldHiveNumber -> RED/MISSING")
                }
                
                // 5. SYNC TO API using PATCH
                val request = QueenPatchRequest(
                    status,
                    hiveNumber,
                    acceptanceDate
                )
                
                Log.d(TAG, "OfflineRepo: Syncing via PATCH...")
                // The PATCH carries only status, hive number and acceptance date; syncQueenPatch
                // sends the fuller field set.
                val response = api.patchQueen(apiaryId, queenId, request)
                
                if (response.isSuccessful) {
                    // 6. CLEAR PROTECTION: Mark sync as successful
                    queenDao.updateLocallyModifiedAt(queenId, 0)
                    Log.d(TAG, "OfflineRepo: PATCH SUCCESS, protection cleared")
                    true
                } else {
                    Log.e(TAG, "OfflineRepo: PATCH FAILED code=${response.code()}")
                    // On failure the stamp stays set: a pull within 45 seconds keeps the local
                    // status, hive and notes, and after that the server's values win. Nothing in
                    // this method retries.
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "OfflineRepo: ERROR", e)
                false
            }
        }
    }

    /**
     * Синхронизирует обновлённую матку с сервером.
     */
    suspend fun syncQueenUpdate(apiaryId: String, queen: QueenEntity) {
        // Sends the full DTO of the given queen. On success the local row is replaced with that
        // same entity with its stamp at 0; on failure or exception the local row is left as it
        // was.
        withContext(Dispatchers.IO) {
            try {
                val dto = queen.toDto()
                val response = api.updateQueen(apiaryId, queen.id, dto)
                if (response.isSuccessful) {
                    queenDao.upsertQueen(queen.copy(locallyModifiedAt = 0L))
                    Log.d("OFFLINE_REPO", "Queen ${queen.id} synced successfully")
                } else {
                    Log.e("OFFLINE_REPO", "Sync failed for queen ${queen.id}: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Error syncing queen ${queen.id}", e)
            }
        }
    }

    /**
     * Pulls the apiary's batches, drops those covered by a newer tombstone, deletes local batches
     * missing from what is left, and upserts the rest. A failed response returns before any local
     * change; an exception is logged and swallowed.
     */
    suspend fun syncQueenBatches(context: Context, apiaryId: String) {
        withContext(Dispatchers.IO) {
            try {
                val response = api.getQueenBatches(apiaryId)
                if (!response.isSuccessful) {
                    Log.e("OFFLINE_REPO", "Failed to sync queen batches: ${response.code()}")
                    return@withContext
                }
                val fetchedBatches = response.body()?.data ?: emptyList()
                
                // Исключаем локально удаленные батчи оффлайн сессии
                val deletions = PendingDeletionManager.getDeletions(context)
                // associateBy keeps only the last tombstone when several share a batch id.
                val batchDeletions = deletions.filter { it.entityType == "BATCH" }.associateBy { it.entityId }
                
                val filtered = fetchedBatches.filter { dto ->
                    val deletion = batchDeletions[dto.id]
                    if (deletion != null) {
                        val dtoTimeMs = parseIsoToMs(dto.updatedAt)
                        // The comparison is strict: a tombstone at 5000 ms beats a server update
                        // at 4000 ms, and an equal time keeps the server copy. A missing or
                        // unparsable updatedAt counts as 0, so any positive deletion time wins.
                        if (deletion.deletedAt > dtoTimeMs) {
                            false // пропускаем серверную версию
                        } else {
                            // The server changed the batch after the local deletion, so its copy
                            // is kept and the tombstone is dropped for good.
                            PendingDeletionManager.removeDeletion(context, dto.id, "BATCH")
                            true // серверная версия новее удаления
                        }
                    } else {
                        true
                    }
                }
                
                val entities = filtered.map { it.toEntity() }
                // Ids come from the filtered list, so a tombstoned batch the server still returns
                // is deleted locally by the stale cleanup as well.
                val fetchedIds = entities.map { it.id }

                if (fetchedIds.isNotEmpty()) {
                    queenBatchDao.deleteStaleBatches(apiaryId, fetchedIds)
                } else {
                    // An empty filtered list takes this branch and removes every batch of the
                    // apiary.
                    queenBatchDao.deleteAllBatchesForApiary(apiaryId)
                }

                queenBatchDao.upsertBatches(entities)
                Log.d("OFFLINE_REPO", "Queen batches synced successfully: ${filtered.size}")
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Error syncing queen batches", e)
            }
        }
    }

    /**
     * The local upsert happens first and stays even when the server call fails or throws; the
     * result reports only server success, and no retry is queued.
     */
    suspend fun createQueenBatch(apiaryId: String, batch: QueenBatchEntity): Boolean = withContext(Dispatchers.IO) {
        try {
            queenBatchDao.upsertBatch(batch)
            api.createQueenBatch(apiaryId, batch).isSuccessful
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error creating queen batch on server", e)
            false
        }
    }

    /**
     * Same order as createQueenBatch: local upsert first, then the server update, whose success is
     * the result.
     */
    suspend fun updateQueenBatch(apiaryId: String, batch: QueenBatchEntity): Boolean = withContext(Dispatchers.IO) {
        try {
            queenBatchDao.upsertBatch(batch)
            api.updateQueenBatch(apiaryId, batch.id, batch).isSuccessful
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error updating queen batch on server", e)
            false
        }
    }

    /**
     * The tombstone keeps later syncs from restoring the batch until the server confirms the
     * delete.
     */
    suspend fun deleteQueenBatch(context: Context, apiaryId: String, batchId: String): Boolean {
        // Записываем оффлайн-отложенное удаление (tombstone)
        // Queued before deleting, so a failed or thrown server call leaves the deletion pending for
        // retry.
        PendingDeletionManager.addDeletion(context, PendingDeletion(batchId, "BATCH", apiaryId))
        return try {
            // Оптимистичное локальное удаление партии
            queenBatchDao.deleteBatchById(batchId) // Delete locally before the server call
            // Пытаемся удалить с сервера
            val response = api.deleteQueenBatch(apiaryId, batchId)
            // Only a successful response clears the tombstone; the local row is gone in every case
            // that reaches this point.
            if (response.isSuccessful) {
                PendingDeletionManager.removeDeletion(context, batchId, "BATCH")
                Log.d("OFFLINE_REPO", "Queen batch $batchId deleted from server immediately")
            }
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error deleting queen batch on server", e)
            false
        }
    }

    /**
     * Отправляет PATCH для одной матки на сервер.
     * После успеха сбрасывает локальный защитный флаг (локальные изменения = 0).
     */
    suspend fun syncQueenPatch(apiaryId: String, queen: QueenEntity) {
        // Sends status, hive, acceptance date, breed, line, year, mark colour and stats in one
        // PATCH. On success the stamp is reset to 0; on failure the stamp stays and the error is
        // only logged.
        withContext(Dispatchers.IO) {
            try {
                Log.d("OFFLINE_REPO", "syncQueenPatch: attempting immediate PATCH of queen=${queen.id}, status=${queen.status}")
                // stats goes into the request as a parsed JsonElement, not as the stored text.
                val statsJson: JsonElement? = try {
                    // Если stats не разбирается как JSON — отправляем без статистики
                    JsonParser.parseString(queen.stats)
                } catch (e: Exception) {
                    null
                }

                val patchReq = QueenPatchRequest(
                    status          = queen.status,
                    hiveNumber      = queen.hiveNumber,
                    acceptanceDate  = queen.acceptanceDate,
                    breed           = queen.breed,
                    line            = queen.line,
                    year            = queen.year,
                    markColor       = queen.markColor,
                    stats           = statsJson
                )

                val response = api.patchQueen(apiaryId, queen.id, patchReq)

                if (response.isSuccessful) {
                    // Сбрасываем защитный флаг — данные успешно ушли на сервер.
                    queenDao.updateLocallyModifiedAt(queen.id, 0L)
                    Log.d("OFFLINE_REPO", "Queen ${queen.id} synced & protection cleared")
                } else {
                    Log.e("OFFLINE_REPO", "Sync failed for queen ${queen.id}: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Ошибка синхронизации матки: ${e.message}")
            }
        }
    }

    /**
     * Returns null when the record is missing, and the local processing status when there is no
     * server id, the call fails, the body has no data or an exception occurs. Only a fresh server
     * status is written back and returned.
     */
    suspend fun fetchRecordStatus(id: String): String? = withContext(Dispatchers.IO) {
        val localRecord = recordDao.getRecordByIdSync(id)
        if (localRecord == null) {
            Log.e("CHAT_DEBUG", "❌ Record $id NOT FOUND in DB during polling!")
            return@withContext null
        }

        Log.d("CHAT_DEBUG", "🔍 DB State for $id: serverId=${localRecord.serverRecordId}, sync=${localRecord.syncStatus}, proc=${localRecord.processingStatus}")

        // Without a serverRecordId there is nothing to poll, so the stored status is returned as
        // it is.
        val sId = localRecord.serverRecordId ?: return@withContext localRecord.processingStatus

        try {
            val response = api.getRecordStatus(sId)
            if (!response.isSuccessful) {
                Log.e("CHAT_DEBUG", "❌ API Error ${response.code()} for $sId")
                return@withContext localRecord.processingStatus
            }

            val statusDto = response.body()?.data
            if (statusDto == null) {
                Log.w("CHAT_DEBUG", "⚠ Server returned success=true but data is NULL for $sId")
                return@withContext localRecord.processingStatus
            }

            Log.d("CHAT_DEBUG", "✓ Server returned status: ${statusDto.status} for $sId")
            if (statusDto.answer != null && statusDto.answer.isNotBlank()) {
                Log.d("CHAT_DEBUG", "✓ Answer received: ${statusDto.answer.take(50)}...")
            }

            // 🛡️ ЗАЩИТА ОТ ОТКАТА: Проверяем актуальный статус из БД прямо сейчас (на случай отмены)
            val currentDbRecord = recordDao.getRecordByIdSync(id)
            // The record is read again after the network call, so a CANCELLED or DONE status set
            // while the request was running is not overwritten; if the record was deleted
            // meanwhile, null is returned.
            if (currentDbRecord == null || currentDbRecord.processingStatus == "CANCELLED" || currentDbRecord.processingStatus == "DONE") {
                Log.d("CHAT_DEBUG", "⚠ Skipping update for $id because it is already ${currentDbRecord?.processingStatus}")
                return@withContext currentDbRecord?.processingStatus
            }

            // A null server transcript keeps the local one, but answer always takes the server
            // value, even null.
            val finalTranscript = statusDto.transcript ?: currentDbRecord.transcript
            val newRecord = currentDbRecord.copy(
                processingStatus = statusDto.status,
                transcript = finalTranscript,
                answer = statusDto.answer
            )

            recordDao.update(newRecord)
            statusDto.status
        } catch (ex: Exception) {
            Log.e("CHAT_DEBUG", "🧨 Exception polling status for $sId", ex)
            localRecord.processingStatus
        }
    }

    // ==========================================
    // REST API SYNC MECHANISMS
    // ==========================================

    private fun parseIsoToMs(iso: String?): Long {
        // Tries Instant.parse first, then a UTC pattern with milliseconds and no zone; null, blank
        // or other text gives 0. Callers compare tombstone times against this value.
        if (iso == null || iso.isBlank()) return 0L
        return try {
            Instant.parse(iso).toEpochMilli()
        } catch (e: Exception) {
            try {
                // Фолбек для формата с миллисекундами без зоны (UTC)
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                fmt.parse(iso)?.time ?: 0L
            } catch (e2: Exception) {
                0L
            }
        }
    }

    /**
     * Updates an existing local inspection only; a missing one is logged and nothing is inserted.
     * Null task lists keep the stored values. The new stamp makes a fetchInspections within 45
     * seconds keep the local hive number and transcription, while planned and completed tasks
     * still come from the server.
     */
    private suspend fun updateInspectionBody(
        hiveNumber: Int,
        transcription: String,
        plannedTasks: String?,
        doneTasks: String?,
        apiaryId: String,
        inspectionId: String
    ) = withContext(Dispatchers.IO) {
        try {
            val existing = inspectionDao.getInspectionByIdOnce(inspectionId)
            if (existing == null) {
                Log.w("OFFLINE_REPO", "Inspection $inspectionId not found locally for apiary $apiaryId")
                return@withContext
            }
            val inspectionEntity = existing.copy(
                hiveNumber = hiveNumber,
                transcription = transcription,
                plannedTasks = plannedTasks ?: existing.plannedTasks,
                completedTasks = doneTasks ?: existing.completedTasks,
                locallyModifiedAt = System.currentTimeMillis()
            )
            inspectionDao.updateInspection(inspectionEntity)
            Log.d("OFFLINE_REPO", "Local inspection $inspectionId updated")
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error updating inspection locally", e)
        }
    }

    /**
     * Отправляет на сервер обновлённые данные инспекции.
     */
    suspend fun updateInspection(
        apiaryId: String,
        inspectionId: String,
        hiveNumber: Int,
        transcription: String,
        plannedTasks: String? = null,
        doneTasks: String? = null
    ) {
        // The local update runs first and its outcome does not stop the PATCH, which is sent even
        // when no local row exists.
        updateInspectionBody(hiveNumber, transcription, plannedTasks, doneTasks, apiaryId, inspectionId)
        try {
            val patchReq = InspectionPatchRequest(
                hiveNumber   = hiveNumber,
                transcription = transcription,
                plannedTasks  = plannedTasks,
                doneTasks     = doneTasks
            )
            val response = api.patchInspection(apiaryId, inspectionId, patchReq)
            // While the stamp is non-zero, fetchInspections never prunes this inspection, even
            // after the 45-second window.
            if (response.isSuccessful) {
                // The row is read again before resetting the stamp, so fields written in the
                // meantime are kept.
                inspectionDao.getInspectionByIdOnce(inspectionId)?.let { inspectionDao.updateInspection(it.copy(locallyModifiedAt = 0L)) }
                Log.d("OFFLINE_REPO", "✓ Inspection $inspectionId updated on server")
            } else {
                Log.e("OFFLINE_REPO", "✗ Failed to update inspection on server: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error updating inspection on server", e)
        }
    }

    // ==========================================
    // MASTER API DASHBOARD METHODS
    // ==========================================

    suspend fun syncTasks(apiaryId: String) {
        // Writes the server's task list through insertTasks; nothing here deletes tasks the server
        // no longer returns, and a failed response or exception leaves the table untouched.
        try {
            val response = api.getTasks(apiaryId)
            if (response.isSuccessful) {
                val dtoList = response.body()?.data ?: emptyList()
                taskDao.insertTasks(dtoList)
                Log.d("OFFLINE_REPO", "Tasks synced: ${dtoList.size}")
            }
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Tasks sync error: ${e.message}")
        }
    }

    /**
     * Pulls the apiary's inspections, drops those covered by a newer tombstone, prunes unstamped
     * local rows the server no longer lists, then writes each server inspection, keeping recent
     * local edits.
     */
    suspend fun fetchInspections(context: Context, apiaryId: String) {
        withContext(Dispatchers.IO) {
            try {
                val response = api.getInspections(apiaryId)
                if (response.isSuccessful) {
                    val fetchedInspections = response.body()?.data ?: emptyList()
                    
                    // Исключаем отложенно удаленные осмотры оффлайн сессии
                    val deletions = PendingDeletionManager.getDeletions(context)
                    val inspectionDeletions = deletions.filter { it.entityType == "INSPECTION" }.associateBy { it.entityId }
                    
                    val filtered = fetchedInspections.filter { dto ->
                        val id = dto.id ?: return@filter false
                        val deletion = inspectionDeletions[id]
                        if (deletion != null) {
                            val dtoTimeMs = parseIsoToMs(dto.timestamp)
                            if (deletion.deletedAt > dtoTimeMs) {
                                false // пропускаем
                            } else {
                                PendingDeletionManager.removeDeletion(context, id, "INSPECTION")
                                true // серверная версия новее удаления
                            }
                        } else {
                            true
                        }
                    }
                    
                    // Built from the filtered list, so a tombstoned inspection the server still
                    // returns is pruned locally if its stamp is 0.
                    val fetchedIds = filtered.map { it.id }.toSet()

                    // Получаем список номеров ульев пасеки оффлайн
                    val knownHiveNumbers = hiveDao.getHivesForApiaryOnce(apiaryId).map { it.hiveNumber }.toSet()

                    // Удаляем из локальной БД осмотры, которых больше нет на сервере и которые не правились локально.
                    // Ограничиваемся только ульями текущей пасеки
                    val currentDbInspections = inspectionDao.getAllInspectionsOnce()
                        .filter { it.hiveNumber in knownHiveNumbers }
                        
                    // An inspection missing from the server but with a non-zero stamp survives, so
                    // a local edit not yet accepted is not lost.
                    currentDbInspections.filter { it.id !in fetchedIds && it.locallyModifiedAt == 0L }.forEach { staleInsp ->
                        Log.i("OFFLINE_REPO", "Pruning stale inspection ${staleInsp.id} for hive ${staleInsp.hiveNumber}")
                        inspectionDao.deleteInspection(staleInsp.id)
                    }

                    val now = System.currentTimeMillis()
                    filtered.forEach { dto ->
                        val entity = dto.toEntity()
                        val existing = inspectionDao.getInspectionByIdOnce(entity.id)
                        
                        // Example: an edit 10,000 ms old leaves 35,000 ms of protection and keeps
                        // the local hive number, transcription and stamp, with the other fields
                        // from the server; an edit 50,000 ms old is replaced by the server's
                        // version as converted.
                        if (existing != null && existing.locallyModifiedAt > 0 && now - existing.locallyModifiedAt < 45_000) {
                            val delta = 45_000 - (now - existing.locallyModifiedAt)
                            Log.d("OFFLINE_REPO", "Inspection ${entity.id}: protected local edits for ${delta}ms")
                            inspectionDao.updateInspection(
                                entity.copy(
                                    hiveNumber = existing.hiveNumber,
                                    transcription = existing.transcription,
                                    locallyModifiedAt = existing.locallyModifiedAt
                                )
                            )
                        } else {
                            inspectionDao.updateInspection(entity)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Ошибка загрузки инспекций: ${e.message}", e)
            }
        }
    }

    /**
     * Pulls the apiary's queens, deletes local queens whose ids the server did not return, then
     * writes each one. No tombstone check is made for queens here.
     */
    suspend fun fetchQueens(apiaryId: String) {
        withContext(Dispatchers.IO) {
            try {
                val response = api.getQueens(apiaryId)
                if (response.isSuccessful) {
                    val fetchedQueens = response.body()?.data ?: emptyList()
                    // Queens without an id are left out of the id list passed to the stale
                    // deletion.
                    val validIds = fetchedQueens.mapNotNull { it.id }

                    queenDao.deleteStaleQueens(apiaryId, validIds)

                    val now = System.currentTimeMillis()
                    fetchedQueens.forEach { dto ->
                        val entity = dto.toEntity(apiaryId)
                        val existing = queenDao.getQueenByIdOnce(entity.id)
                        
                        // Within 45 seconds of a local stamp the local hive id, status, hive
                        // number, notes and stamp are kept, with the other fields taken from the
                        // server; for example, an edit 20,000 ms old is protected for 25,000 ms
                        // more.
                        if (existing != null && existing.locallyModifiedAt > 0 && now - existing.locallyModifiedAt < 45_000) {
                            val delta = 45_000 - (now - existing.locallyModifiedAt)
                            Log.d("OFFLINE_REPO", "Queen ${existing.id}: protected local status=${existing.status} for ${delta}ms")
                            queenDao.upsertQueen(
                                entity.copy(
                                    hiveId = existing.hiveId,
                                    status = existing.status,
                                    hiveNumber = existing.hiveNumber,
                                    notes = existing.notes,
                                    locallyModifiedAt = existing.locallyModifiedAt
                                )
                            )
                        } else {
                            // The server holds no notes, so the local ones are kept.
                            queenDao.upsertQueen(entity.copy(notes = existing?.notes ?: entity.notes))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Ошибка синхронизации маток: ${e.message}", e)
            }
        }
    }

    /**
     * Runs the pulls in a fixed order, each in its own try, so a failure in one step does not stop
     * the later ones. Hives come before inspections because inspection pruning reads the local
     * hive numbers.
     */
    private suspend fun syncDataOnceBody(context: Context, apiaryId: String) {
        val nowSync = System.currentTimeMillis()
        // Same 45-second window as the literal used in fetchInspections and fetchQueens.
        val PROTECTION_WINDOW_MS = 45000L
        val pendingDeletions = PendingDeletionManager.getDeletions(context)

        // A tombstoned apiary is not synced at all while its deletion is pending.
        if (pendingDeletions.any { it.entityId == apiaryId && it.entityType == "APIARY" }) {
            Log.d("REST_SYNC", "Skipping sync polling for deleted apiary: $apiaryId")
            return
        }

        // 1. Apiaries (Smart Merge + Stale Deletion)
        try {
            val apiariesResponse = api.getApiaries()
            if (apiariesResponse.isSuccessful) {
                val allRemoteApiaries = apiariesResponse.body()?.data ?: emptyList()
                val apiaryDeletions = pendingDeletions.filter { it.entityType == "APIARY" }.associateBy { it.entityId }
                // Skip remote apiaries deleted locally after their last server update; otherwise drop the pending deletion
                val remoteApiaries = allRemoteApiaries.filter { remote ->
                    val deletion = apiaryDeletions[remote.id] ?: return@filter true
                    if (deletion.deletedAt > parseIsoToMs(remote.updatedAt)) {
                        false
                    } else {
                        PendingDeletionManager.removeDeletion(context, remote.id, "APIARY")
                        true
                    }
                }
                // Built from the filtered list, so an apiary tombstoned later than its server
                // update is also removed locally below.
                val remoteIds = remoteApiaries.map { it.id }.toSet()

                // --- STALE DATA DELETION (apiaries) ---
                val localApiaries = apiaryDao.getAllApiariesOnce()
                // Only the exact id default is spared; deleteApiary treats every id starting with
                // default as local-only, but such ids other than default itself are removed here
                // when the server does not list them.
                localApiaries.forEach { localApiary ->
                    if (localApiary.id !in remoteIds && localApiary.id != "default") {
                        Log.i("REST_SYNC", "Deleting stale local apiary: ${localApiary.name} (${localApiary.id})")
                        // Also delete related data (inspections etc.)
                        val hives = hiveDao.getHivesForApiaryOnce(localApiary.id)
                        // Inspections are deleted by hive number while the hives can still be
                        // listed, before clearHives removes them.
                        hives.forEach { hive ->
                            inspectionDao.deleteInspectionsForHive(hive.hiveNumber)
                        }
                        queenDao.clearQueens(localApiary.id)
                        hiveDao.clearHives(localApiary.id)
                        recordDao.clearRecords(localApiary.id)
                        apiaryDao.delete(localApiary)
                    }
                }

            // NULL-PROTECTION: Insert new or update existing without overwriting with null
            remoteApiaries.forEach { remote ->
                val local = apiaryDao.getApiaryByIdOnce(remote.id)
                if (local != null) {
                    // The name always comes from the server; coordinates and seasonal summary keep
                    // their local values when the server's are null, and all other local fields
                    // stay as they were.
                    apiaryDao.update(local.copy(
                        name = remote.name,
                        latitude = remote.latitude ?: local.latitude,
                        longitude = remote.longitude ?: local.longitude,
                        seasonalSummary = remote.seasonalSummary ?: local.seasonalSummary
                    ))
                } else {
                    // An apiary unknown locally is inserted as converted from the server, nulls
                    // included.
                    apiaryDao.insert(remote.toEntity())
                }
            } // end remoteApiaries.forEach
        } // end if (apiariesResponse.isSuccessful)
        } catch (e: Exception) {
            Log.e("REST_SYNC", "Apiaries sync error", e)
        }


        // 2. Hives
        try {
                val hivesResponse = api.getHives(apiaryId)
                if (hivesResponse.isSuccessful) {
                    // A null body skips both the stale deletion and the writes, so local hives
                    // stay untouched.
                    hivesResponse.body()?.data?.let { remoteHives ->
                        val remoteHiveIds = remoteHives.mapNotNull { it.id }
                        // Local hives missing from the server list are removed, including hives
                        // created by a split that the server does not list.
                        hiveDao.deleteStaleHives(apiaryId, remoteHiveIds)
                        remoteHives.forEach { remoteHiveDto ->
                            val remoteHive = remoteHiveDto.toEntity(apiaryId)
                            val localHive = hiveDao.getHiveByIdOnce(remoteHive.id)
                            if (localHive == null) {
                                hiveDao.insertHives(listOf(remoteHive))
                            } else if (localHive.locallyModifiedAt > 0L) {
                                // A hive stamped within 45 seconds, or any stamped hive whose
                                // status is MERGED, keeps its local status and queen status.
                                val localTimePriority = (nowSync - localHive.locallyModifiedAt) < PROTECTION_WINDOW_MS || localHive.status == "MERGED"
                                if (localTimePriority) {
                                    Log.d("OFFLINE_REPO", "Hive ${remoteHive.hiveNumber} PROTECTED from server overwrite")
                                    // Only status, queen status and stamp are kept; number, dates
                                    // and the other fields come from the server.
                                    hiveDao.insertHives(listOf(remoteHive.copy(
                                        status = localHive.status,
                                        queenStatus = localHive.queenStatus,
                                        locallyModifiedAt = localHive.locallyModifiedAt
                                    )))
                                } else {
                                    hiveDao.insertHives(listOf(remoteHive))
                                }
                            } else {
                                hiveDao.insertHives(listOf(remoteHive))
                            }
                        }
                    }
                }
            } catch (e: Exception) { Log.e("OFFLINE_REPO", "Hives sync error: ${e.message}") }

            // 3. Inspections
            try { fetchInspections(context, apiaryId) } catch(e:Exception){ Log.e("OFFLINE_REPO", "Inspections sync error: ${e.message}") }

            // 4. Queens
            try { fetchQueens(apiaryId) } catch(e:Exception){ Log.e("OFFLINE_REPO", "Queens sync error: ${e.message}") }

            // 5. Queen Batches
            try { syncQueenBatches(context, apiaryId) } catch(e:Exception){ Log.e("OFFLINE_REPO", "Queen batches sync error: ${e.message}") }

        // 6. Tasks
        try {
            // Same fetch-and-insert as syncTasks; a failure leaves the task table unchanged.
            val response = api.getTasks(apiaryId)
            if (response.isSuccessful) {
                response.body()?.data?.let { taskDao.insertTasks(it) }
            }
        } catch (e: Exception) {}
    }

    /**
     * Public entry point that moves the whole pull onto the IO dispatcher; executeMasterCommands
     * calls it after a successful batch.
     */
    suspend fun syncDataOnce(context: Context, apiaryId: String) = withContext(Dispatchers.IO) {
        syncDataOnceBody(context, apiaryId)
    }

    /**
     * Each pass finishes before the 10-second delay starts, so passes never overlap and the period
     * is the sync time plus 10 seconds. The loop ends when the calling coroutine is cancelled.
     */
    suspend fun startPollingData(context: Context, apiaryId: String) {
        coroutineScope {
            while (isActive) {
                try { syncDataOnce(context, apiaryId) } catch (e: Exception) { Log.e("REST_SYNC", "Sync error", e) }
                delay(10000)
            }
        }
    }

    suspend fun saveVoiceRecord(
        apiaryId: String,
        filePath: String,
        mode: RecordMode,
        localTimestamp: String
    ) {
        // Stores the record with a fresh random id and SYNCING status; the upload is a separate
        // call to uploadVoiceRecord.
        withContext(Dispatchers.IO) {
            val record = RecordEntity(
                id = UUID.randomUUID().toString(),
                apiaryId = apiaryId,
                filePath = filePath,
                mode = mode,
                localTimestamp = localTimestamp,
                syncStatus = SyncStatus.SYNCING
            )
            recordDao.insert(record)
        }
    }

    suspend fun uploadVoiceRecord(
        filePath: String,
        mode: RecordMode,
        apiaryId: String,
        localTimestamp: String
    ): Any {
        val file = File(filePath)
        // The audio part is always labelled audio/ogg and named after the file, whatever the file
        // holds.
        val requestFile = file.asRequestBody("audio/ogg".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("audio", file.name, requestFile)
        
        // Plain-text form fields of the multipart request
        val modeBody = mode.name.toRequestBody("text/plain".toMediaTypeOrNull())
        val apiaryBody = apiaryId.toRequestBody("text/plain".toMediaTypeOrNull())
        val timestampBody = localTimestamp.toRequestBody("text/plain".toMediaTypeOrNull())
        
        return try {
            val response = api.uploadRecord(
                body,
                modeBody,
                apiaryBody,
                timestampBody,
                null,
                localTimestamp
            )
            // A non-successful response is not logged or reported, and the caller receives Unit
            // either way.
            if (response.isSuccessful) {
                Log.d("API", "Record uploaded successfully: ${response.body()?.recordId}")
            }
            Unit
        } catch (e: Exception) {
            Log.e("API", "Upload failed", e)
        }
    }

    /**
     * Returns true only when the HTTP call succeeds and the body's success flag is true; a null
     * body counts as failure.
     */
    suspend fun retryRecordProcessing(recordId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = api.retryRecordProcessing(recordId)
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("OFFLINE_REPO", "Successfully triggered reprocessing retry for: $recordId")
                true
            } else {
                Log.e("OFFLINE_REPO", "Failed reprocessing retry response code: ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error during retryRecordProcessing: ${e.message}", e)
            false
        }
    }

    /**
     * Sends the command list with recordId as the history record id. A successful response with a
     * body and no conflict triggers syncDataOnce before Success is returned, so callers see
     * refreshed tables. A null body, an HTTP error or an exception gives Error; a conflict flag
     * gives Conflict with the server message or a default text.
     */
    suspend fun executeMasterCommands(
        context: Context,
        apiaryId: String,
        commands: List<Any>,
        recordId: String? = null
    ): MasterExecutionResult = withContext(Dispatchers.IO) {
        try {
            val body = MasterExecuteRequest(
                apiaryId = apiaryId,
                commands = commands,
                historyRecordId = recordId
            )
            val response = api.executeMasterCommands(body)
            if (response.isSuccessful) {
                val respBody = response.body() ?: return@withContext MasterExecutionResult.Error(null)
                if (respBody.conflict) {
                    Log.w("API", "Master execution conflict: ${respBody.message}")
                    return@withContext MasterExecutionResult.Conflict(respBody.message ?: "Конфликт данных")
                }
                // Немедленная подгрузка актуального состояния
                syncDataOnce(context, apiaryId)
                return@withContext MasterExecutionResult.Success
            } else {
                val errorText = response.errorBody()?.string()
                val errorMsg = try {
                    // optString returns the null fallback when a key is absent, so "message" is
                    // tried first and then "error"; a missing or non-JSON error body ends in the
                    // catch and gives null.
                    org.json.JSONObject(errorText).optString("message", null)
                        ?: org.json.JSONObject(errorText).optString("error", null)
                } catch (e: Exception) { null }
                return@withContext MasterExecutionResult.Error(errorMsg)
            }
        } catch (e: Exception) {
            Log.e("API", "Master execution failed", e)
            return@withContext MasterExecutionResult.Error(null)
        }
    }

    /**
     * Queues the tombstone before any local delete, so syncDataOnceBody skips this apiary and
     * filters it out of the server list while the deletion is pending. A failed or thrown server
     * call returns false and leaves the tombstone queued.
     */
    suspend fun deleteApiary(context: Context, apiaryId: String): Boolean {
        PendingDeletionManager.addDeletion(context, PendingDeletion(apiaryId, "APIARY", apiaryId))

        try {
            // 1. Delete local inspections (cascade)
            val hives = hiveDao.getHivesForApiaryOnce(apiaryId)
            // Inspections are removed by hive number while the hives still exist to be listed.
            for (hive in hives) {
                inspectionDao.deleteInspectionsForHive(hive.hiveNumber)
            }

            // 2. Delete queens, hives, records
            queenDao.clearQueens(apiaryId)
            hiveDao.clearHives(apiaryId)
            recordDao.clearRecords(apiaryId)

            // 3. Delete the apiary itself
            val apiary = apiaryDao.getApiaryByIdOnce(apiaryId)
            if (apiary != null) {
                apiaryDao.delete(apiary)
            }

            // 4. Sync with backend
            if (apiaryId == "default" || apiaryId.startsWith("default")) {
                // Only clear local cache — never touch the backend for synthetic fallback apiaries
                Log.d("OFFLINE_REPO", "Skipping backend sync for local-only apiary: $apiaryId")
                // Ids starting with default are never sent to the server, so their tombstone is
                // dropped at once and true is returned.
                PendingDeletionManager.removeDeletion(context, apiaryId, "APIARY")
                return true
            }

            val response = api.deleteApiary(apiaryId)
            if (response.isSuccessful) {
                Log.d("OFFLINE_REPO", "Successfully synced apiary deletion on server: $apiaryId")
                // The tombstone is removed only after the server confirms, so a failure keeps the
                // apiary hidden from later polls.
                PendingDeletionManager.removeDeletion(context, apiaryId, "APIARY")
                return true
            } else {
                Log.e("OFFLINE_REPO", "Failed to sync apiary deletion: ${response.code()}")
                return false
            }
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error during deleteApiary: ${e.message}", e)
            return false
        }
    }

    /**
     * TAG is used only by updateQueenStatus; DEFAULT_APIARY_ID has the same value as the literal
     * default checked in syncDataOnceBody and deleteApiary.
     */
    companion object {
        private const val TAG = "APIARY_DEBUG"
        const val DEFAULT_APIARY_ID = "default"
        const val DEFAULT_APIARY_NAME = "Моя пасека"
    }
}
