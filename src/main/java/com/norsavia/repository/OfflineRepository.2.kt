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
import com.norsavia.network.ApiaryHiveDto
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.QueenPatchDto
import com.norsavia.network.toEntity
import com.norsavia.sync.PendingDeletionManager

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

class OfflineRepository(
    private val apiaryDao: ApiaryDao,
    private val hiveDao: HiveDao,
    private val recordDao: RecordDao,
    private val inspectionDao: InspectionDao,
    private val queenDao: QueenDao,
    private val taskDao: TaskDao,
    private val reorgDao: ReorgDao,
    private val queenBatchDao: QueenBatchDao,
    private val api: ApiaryApiService
) {
    fun getHivesForApiary(apiaryId: String): Flow<List<HiveEntity>> = 
        hiveDao.getHivesForApiary(apiaryId)

    fun getAllRecords(apiaryId: String): Flow<List<RecordEntity>> =
        recordDao.getRecordsByApiary(apiaryId)

    fun getAllPlannedTasks(): Flow<List<InspectionEntity>> =
        inspectionDao.getAllInspections()

    fun getReorgOperations(apiaryId: String): Flow<List<ReorgOperationEntity>> =
        reorgDao.getOperationsForApiaryFlow(apiaryId)

    suspend fun saveReorgOperation(operation: ReorgOperationEntity) {
        withContext(Dispatchers.IO) {
            reorgDao.insertOperation(operation)
        }
    }

    suspend fun deleteReorgOperation(operationId: String) {
        withContext(Dispatchers.IO) {
            reorgDao.deleteOperation(operationId)
        }
    }

    suspend fun updateReorgOperationStatus(operationId: String, status: String) = withContext(Dispatchers.IO) {
        val op = reorgDao.getOperationById(operationId)
        if (op != null) {
            val updated = op.copy(status = status)
            reorgDao.updateOperation(updated)
        }
    }

    /**
     * Applies a MERGE or SPLIT locally first, then deletes the pending operation and sends the
     * same changes as master commands. An operation already DONE, missing, or whose target number
     * cannot be parsed leaves everything untouched.
     */
    suspend fun applyReorgStep(context: android.content.Context, operationId: String, apiaryId: String) {
        withContext(Dispatchers.IO) {
            val op = reorgDao.getOperationById(operationId) ?: return@withContext
            if (op.status == "DONE") return@withContext

            val nowMs = System.currentTimeMillis()
            val nowIso = Instant.now().toString()

            val masterCommands = mutableListOf<Map<String, Any>>()

            when (op.type) {
                "MERGE" -> {
                    val targetHiveId = op.targetHiveIds.firstOrNull() ?: return@withContext
                    val targetNum = extractNum(targetHiveId) ?: return@withContext

                    // 1. Мгновенно обрабатываем все семьи-источники
                    op.sourceHiveIds.forEach { sourceHiveId ->
                        val sourceNum = extractNum(sourceHiveId) ?: return@forEach
                        // The target hive may also appear among the sources; it is skipped so it
                        // is not marked MERGED.
                        if (sourceNum == targetNum) return@forEach // Пропускаем основную/целевую семью

                        // Если это НЕ та матка, которая выжила, переводим ее в банк / расформировываем
                        if (sourceHiveId != op.survivedQueenHiveId) {
                            val queen = queenDao.getQueenByHiveNumberOnce(sourceNum)
                            if (queen != null) {
                                updateQueenStatus(apiaryId, queen.id, "BANKED", null, null)
                            }
                        }

                        // Меняем статус выбывшей семьи на локальном клиенте мгновенно
                        hiveDao.updateHiveQueenStatus(sourceNum, "MERGED", "MISSING", nowMs)
                        masterCommands.add(mapOf(
                            "action" to "UPDATE_HIVE",
                            "hiveNumber" to sourceNum,
                            "status" to "MERGED"
                        ))
                    }

                    // Переводим целевую семью в статус обычного зеленого улья
                    hiveDao.updateHiveQueenStatus(targetNum, "GREEN", "LAYING", nowMs)
                    masterCommands.add(mapOf(
                        "action" to "UPDATE_HIVE",
                        "hiveNumber" to targetNum,
                        "status" to "GREEN"
                    ))

                    // Перемещаем оставшуюся матку в целевой улей
                    val survivedQueenHiveId = op.survivedQueenHiveId
                    if (survivedQueenHiveId != null) {
                        val survivedNum = extractNum(survivedQueenHiveId)
                        if (survivedNum != null) {
                            val sq = queenDao.getQueenByHiveNumberOnce(survivedNum)
                            if (sq != null) {
                                // The surviving queen moves to the target hive; this runs after
                                // the target is set GREEN, so the LAYING branch then sets the
                                // target to WITH_QUEEN.
                                updateQueenStatus(apiaryId, sq.id, "LAYING", targetNum, null)
                            }
                        }
                    }

                    // Формируем историю объединения
                    val sourceNums = op.sourceHiveIds.mapNotNull { extractNum(it) }
                    val text = "Объединение ульев №" + sourceNums.joinToString(", №") + " → №" + targetNum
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
                    val sourceHiveNum = op.sourceHiveIds.firstOrNull()?.let { extractNum(it) }

                    op.targetHiveIds.forEach { targetHiveId ->
                        val targetNum = extractNum(targetHiveId) ?: return@forEach
                        // Если номер отличается от исходного улья, локально создаём новый улей
                        if (sourceHiveNum == null || targetNum != sourceHiveNum) {
                            val target = HiveEntity(
                                id = hiveId(apiaryId, targetNum),
                                apiaryId = apiaryId,
                                hiveNumber = targetNum,
                                queenMarker = null,
                                hiveStatus = "GREEN",
                                lastInspectionAt = nowIso,
                                queenStatus = "MISSING",
                                lastHarvestAt = null,
                                nextHarvestAt = null,
                                locallyModifiedAt = nowMs,
                                predecessorHiveId = op.sourceHiveIds.firstOrNull()
                            )
                            hiveDao.insertHives(listOf(target))
                            masterCommands.add(mapOf(
                                "action" to "CREATE_HIVE",
                                "hiveNumber" to targetNum,
                                "status" to "GREEN"
                            ))
                        }
                    }

                    val targetNums = op.targetHiveIds.mapNotNull { extractNum(it) }
                    val text = "Разделение улья №" + (sourceHiveNum ?: "?") + " → №" + targetNums.joinToString(", №")
                    // With no parseable source number no history entry or inspection command is
                    // produced, though new hives are still created.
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
                executeMasterCommands(context, apiaryId, masterCommands)
            }
        }
    }

    // Номер улья: либо сам идентификатор, либо его часть после последнего "_"
    private fun extractNum(id: String): Int? {
        // Example: "12" gives 12, "apiary1_12" gives 12, and "abc" gives null.
        return id.toIntOrNull() ?: id.substringAfterLast("_").toIntOrNull()
    }

    private fun hiveId(apiaryId: String, hiveNumber: Int): String {
        return "${apiaryId}_$hiveNumber"
    }

    private suspend fun saveReorgHistory(apiaryId: String, hiveNumber: Int, text: String, nowIso: String) {
        val insp = InspectionEntity(
            id = java.util.UUID.randomUUID().toString(),
            hiveNumber = hiveNumber,
            createdAt = nowIso,
            transcription = "",
            diseases = "{}",
            overview = "{}",
            comments = "[\"" + text + "\"]",
            plannedTasks = "[]",
            doneTasks = "[]",
            hiveUpdates = "[]"
        )
        inspectionDao.insertInspections(listOf(insp))
    }

    // Создаёт пасеку в локальной БД, если её ещё нет.
    suspend fun ensureApiaryExists(apiaryId: String) {
        withContext(Dispatchers.IO) {
            apiaryDao.insertIgnore(ApiaryEntity(id = apiaryId, label = DEFAULT_APIARY_NAME))
        }
    }

    /**
     * Writes the queen locally first, adjusts her hive, then tries a PATCH. Returns false if the
     * queen is unknown, or if CAGED or LAYING is given without a hive number; in that last case
     * the queen row is already written and no PATCH is sent.
     */
    suspend fun updateQueenStatus(
        apiaryId: String,
        queenId: String,
        status: String,
        hiveNumber: Int?,
        acceptanceDate: String?
    ): Boolean = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val queen = queenDao.getQueenByIdOnce(queenId) ?: return@withContext false
        val updatedLocalQueen = queen.copy(status = status, hiveNumber = hiveNumber, acceptanceDate = acceptanceDate ?: queen.acceptanceDate, locallyModifiedAt = now)
        queenDao.upsertQueen(updatedLocalQueen)
        Log.d("OFFLINE_REPO", "updateQueenStatus: Optimistic write applied for queen=$queenId")

        // Caging a queen into a hive cages any other laying queen in that hive, so one hive keeps
        // a single laying queen.
        if (status == "CAGED") {
            val targetHiveNum = hiveNumber ?: return@withContext false
            val queensInHive = queenDao.getQueensForHiveOnce(targetHiveNum)
            queensInHive.forEach { oldQueen ->
                if (oldQueen.id != queenId && oldQueen.status == "LAYING") {
                    queenDao.upsertQueen(oldQueen.copy(status = "CAGED", locallyModifiedAt = now))
                }
            }
            hiveDao.updateHiveQueenStatus(targetHiveNum, "WITH_QUEEN", "LAYING", now)
        } else if (status == "LAYING") {
            val targetHiveNum = hiveNumber ?: return@withContext false
            hiveDao.updateHiveQueenStatus(targetHiveNum, "WITH_QUEEN", "LAYING", now)
        } else if (status == "BANKED") {
            // BANKED uses the queen's previous hive number read before the update; -1 stands for
            // none, when no hive should match.
            hiveDao.updateHiveQueenStatus(queen.hiveNumber ?: -1, "GREEN", "MISSING", now)
        }
        android.util.Log.d("OFFLINE_REPO", "updateQueenStatus: Read-after-write consistency - optimistic local apply completed. Queuing PATCH...")
        syncQueenPatch(apiaryId, updatedLocalQueen)
        true
    }

    suspend fun syncQueenUpdate(apiaryId: String, queen: QueenEntity) {
        withContext(Dispatchers.IO) {
            try {
                val res = api.updateQueen(apiaryId, queen.id, queen)
                if (res.isSuccessful) {
                    // A zero locallyModifiedAt marks the row as synced, which lifts the 45 s
                    // protection and lets it be pruned.
                    queenDao.upsertQueen(queen.copy(locallyModifiedAt = 0L))
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Error updating queen on server", e)
            }
        }
    }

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
                val batchDeletions = deletions.filter { it.entityType == "BATCH" }.associateBy { it.entityId }
                
                val filtered = fetchedBatches.filter { dto ->
                    val deletion = batchDeletions[dto.id]
                    if (deletion != null) {
                        val dtoTimeMs = parseIsoToMs(dto.updatedAt)
                        // A tombstone wins only when it is newer than the server's updatedAt;
                        // otherwise the server copy is kept and the tombstone dropped. An
                        // unparsable or missing updatedAt counts as 0, so any tombstone hides that
                        // batch.
                        if (deletion.deletedAt > dtoTimeMs) {
                            false // пропускаем серверную версию
                        } else {
                            PendingDeletionManager.removeDeletion(context, dto.id, "BATCH")
                            true // серверная версия новее удаления
                        }
                    } else {
                        true
                    }
                }
                
                val entities = filtered.map { it.toEntity() }
                val fetchedIds = entities.map { it.id }

                // The split is needed because an empty id list cannot express "keep nothing"; with
                // nothing fetched, every batch of the apiary is removed before the upsert.
                if (fetchedIds.isNotEmpty()) {
                    queenBatchDao.deleteStaleBatches(apiaryId, fetchedIds)
                } else {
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
     * The local write always happens first; false means only that the server did not accept it,
     * the local row stays.
     */
    suspend fun createQueenBatch(apiaryId: String, batch: QueenBatchEntity): Boolean = withContext(Dispatchers.IO) {
        try {
            queenBatchDao.upsertBatch(batch)
            val res = api.createQueenBatch(apiaryId, batch)
            res.isSuccessful
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error creating queen batch on server", e)
            false
        }
    }

    suspend fun updateQueenBatch(apiaryId: String, batch: QueenBatchEntity): Boolean = withContext(Dispatchers.IO) {
        try {
            queenBatchDao.upsertBatch(batch)
            val res = api.updateQueenBatch(apiaryId, batch.id, batch)
            res.isSuccessful
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error updating queen batch on server", e)
            false
        }
    }

    /**
     * The tombstone keeps later syncs from restoring the batch until the server confirms the
     * delete. Returns true once the local delete succeeds, even if the server call failed.
     */
    suspend fun deleteQueenBatch(context: Context, apiaryId: String, batchId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Оптимистичное локальное удаление партии
            queenBatchDao.deleteBatch(batchId)
            
            // Записываем оффлайн-отложенное удаление (tombstone)
            PendingDeletionManager.addDeletion(context, batchId, "BATCH")
            
            // Пытаемся удалить с сервера
            try {
                val res = api.deleteQueenBatch(apiaryId, batchId)
                if (res.isSuccessful) {
                    PendingDeletionManager.removeDeletion(context, batchId, "BATCH")
                    Log.d("OFFLINE_REPO", "Queen batch $batchId deleted from server immediately")
                }
            } catch (networkEx: Exception) {
                Log.w("OFFLINE_REPO", "Network failed deleting queen batch $batchId, maintaining tombstone for later chain")
            }
            true
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error deleting queen batch locally", e)
            false
        }
    }

    suspend fun syncQueenPatch(apiaryId: String, queen: QueenEntity) {
        withContext(Dispatchers.IO) {
            try {
                Log.d("OFFLINE_REPO", "syncQueenPatch: attempting immediate PATCH of queen=${queen.id}, status=${queen.status}")
                val queenPatch = QueenPatchDto(
                    id = queen.id,
                    status = queen.status,
                    hiveNumber = queen.hiveNumber,
                    note = queen.note,
                    userId = queen.userId,
                    apiaryId = queen.apiaryId
                )
                val res = api.updateQueen(apiaryId, queen.id, queenPatch)
                if (res.isSuccessful) {
                    Log.d("OFFLINE_REPO", "syncQueenPatch: PATCH successful, clearing locallyModifiedAt for queen=${queen.id}")
                    queenDao.upsertQueen(queen.copy(locallyModifiedAt = 0L))
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Error patching queen on server", e)
            }
        }
    }

    suspend fun fetchRecordStatus(id: String): String? = withContext(Dispatchers.IO) {
        val localRecord = recordDao.getRecordByIdSync(id)
        if (localRecord == null) {
            Log.e("CHAT_DEBUG", "❌ Record $id NOT FOUND in DB during polling!")
            return@withContext null
        }

        Log.d("CHAT_DEBUG", "🔍 DB State for $id: serverId=${localRecord.serverRecordId}, sync=${localRecord.syncStatus}, proc=${localRecord.processingStatus}")

        // Without a server id the record has not been uploaded, so only the local status is
        // returned and no request is made.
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
            // The record is read again after the network call because it may have been cancelled
            // or finished meanwhile; a CANCELLED or DONE record is never moved back by a late
            // server status.
            if (currentDbRecord == null || currentDbRecord.processingStatus == "CANCELLED" || currentDbRecord.processingStatus == "DONE") {
                Log.d("CHAT_DEBUG", "⚠ Skipping update for $id because it is already ${currentDbRecord?.processingStatus}")
                return@withContext currentDbRecord?.processingStatus
            }

            // A null server transcript keeps the transcript already stored.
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
        // Blank, null or unparsable input gives 0, which sorts before any real time.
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
                doneTasks = doneTasks ?: existing.doneTasks,
                locallyModifiedAt = System.currentTimeMillis()
            )
            inspectionDao.updateInspection(inspectionEntity)
            Log.d("OFFLINE_REPO", "Local inspection $inspectionId updated")
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error updating inspection locally", e)
        }
    }

    suspend fun updateInspection(
        apiaryId: String,
        inspectionId: String,
        hiveNumber: Int,
        transcription: String,
        plannedTasks: String? = null,
        doneTasks: String? = null
    ) {
        updateInspectionBody(hiveNumber, transcription, plannedTasks, doneTasks, apiaryId, inspectionId)
    }

    // ==========================================
    // MASTER API DASHBOARD METHODS
    // ==========================================

    suspend fun syncTasks(apiaryId: String) {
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
                    
                    // Local inspections are pruned only among hives of this apiary that are in the
                    // local hive table and that were never modified locally, so unsynced edits
                    // survive even when the server no longer lists them.
                    val fetchedIds = filtered.map { it.id }.toSet()

                    // Получаем список номеров ульев пасеки оффлайн
                    val knownHiveNumbers = hiveDao.getHivesForApiaryOnce(apiaryId).map { it.hiveNumber }.toSet()

                    // Удаляем из локальной БД осмотры, которых больше нет на сервере и которые не правились локально.
                    // Ограничиваемся только ульями текущей пасеки
                    val currentDbInspections = inspectionDao.getAllInspectionsOnce()
                        .filter { it.hiveNumber in knownHiveNumbers }
                        
                    currentDbInspections.filter { it.id !in fetchedIds && it.locallyModifiedAt == 0L }.forEach { staleInsp ->
                        Log.i("OFFLINE_REPO", "Pruning stale inspection ${staleInsp.id} for hive ${staleInsp.hiveNumber}")
                        inspectionDao.deleteInspection(staleInsp.id)
                    }

                    val now = System.currentTimeMillis()
                    filtered.forEach { dto ->
                        val entity = dto.toEntity()
                        val existing = inspectionDao.getInspectionByIdOnce(entity.id)
                        
                        // An inspection edited locally within the last 45 s keeps its local hive
                        // number and transcription while the other fields take the server copy.
                        // Example: edited 30 000 ms ago, so local fields are held for 15 000 ms
                        // more. Older or untouched rows take the server version whole.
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

    suspend fun fetchQueens(apiaryId: String) {
        withContext(Dispatchers.IO) {
            try {
                val response = api.getQueens(apiaryId)
                if (response.isSuccessful) {
                    val fetchedQueens = response.body()?.data ?: emptyList()
                    val validIds = fetchedQueens.mapNotNull { it.id }

                    queenDao.deleteStaleQueens(apiaryId, validIds)

                    val now = System.currentTimeMillis()
                    fetchedQueens.forEach { dto ->
                        val entity = dto.toEntity(apiaryId)
                        val existing = queenDao.getQueenByIdOnce(entity.id)
                        
                        // Same 45 s guard as for inspections: a queen changed locally in that
                        // window keeps its local hive, status and hive number, so an optimistic
                        // status change is not reverted by a poll that ran before the PATCH
                        // landed.
                        if (existing != null && existing.locallyModifiedAt > 0 && now - existing.locallyModifiedAt < 45_000) {
                            val delta = 45_000 - (now - existing.locallyModifiedAt)
                            Log.d("OFFLINE_REPO", "Queen ${existing.id}: protected local status=${existing.status} for ${delta}ms")
                            queenDao.upsertQueen(
                                entity.copy(
                                    hiveId = existing.hiveId,
                                    status = existing.status,
                                    hiveNumber = existing.hiveNumber,
                                    locallyModifiedAt = existing.locallyModifiedAt
                                )
                            )
                        } else {
                            queenDao.upsertQueen(entity)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OFFLINE_REPO", "Ошибка синхронизации маток: ${e.message}", e)
            }
        }
    }

    private suspend fun syncDataOnceBody(context: Context, apiaryId: String) {
        // Queens are fetched with the stale-pruning and protection logic first; the later plain
        // queen upsert in this method overwrites without that protection.
        fetchQueens(apiaryId)
        val deletions = PendingDeletionManager.getDeletions(context)

        try {
            val response = api.getApiaryHives(apiaryId)
            if (response.isSuccessful) {
                val fetched = response.body()?.data ?: emptyList()
                val hiveDeletionMap = deletions.filter { it.entityType == "HIVE" }.associateBy { it.entityId }

                val filtered = mutableListOf<ApiaryHiveDto>()
                for (dto in fetched) {
                    val deletion = hiveDeletionMap[dto.id]
                    // Tombstone filtering is skipped for hives with a blank or null id, so those
                    // are always kept.
                    if (!dto.id.isNullOrBlank() && deletion != null) {
                        val updatedAtMs = parseIsoToMs(dto.updatedAt)
                        if (deletion.deletedAt > updatedAtMs) {
                            continue // пропускаем
                        } else {
                            PendingDeletionManager.removeDeletion(context, dto.id, "HIVE")
                        }
                    }
                    filtered.add(dto)
                }

                val fetchedIds = filtered.mapNotNull { it.id }.toSet()
                val hivesToDelete = mutableListOf<String>()

                // Сначала удаляем устаревшие ульи
                val localHives = hiveDao.getHivesForApiaryOnce(apiaryId)
                localHives.forEach { hive ->
                    val shouldDelete = hive.id !in fetchedIds && hive.locallyModifiedAt == 0L && hive.lastInspectionAt != null &&
                            parseIsoToMs(hive.lastInspectionAt) < parseIsoToMs(fetched.mapNotNull { it.updatedAt }.maxOrNull() ?: "")
                    if (shouldDelete) {
                        hivesToDelete.add(hive.id)
                    }
                }
                if (hivesToDelete.isNotEmpty()) {
                    hiveDao.deleteHivesByIds(apiaryId, hivesToDelete)
                }

                // Затем сохраняем актуальные версии ульев
                filtered.forEach { dto ->
                    val hiveEntity = HiveEntity(
                        id = dto.id ?: "",
                        apiaryId = apiaryId,
                        hiveNumber = dto.hiveNumber,
                        queenMarker = dto.queenColor,
                        hiveStatus = dto.status,
                        lastInspectionAt = dto.lastInspectionAt,
                        queenStatus = dto.queenStatus,
                        lastHarvestAt = dto.lastHarvestAt,
                        nextHarvestAt = dto.nextHarvestAt,
                        locallyModifiedAt = 0L
                    )
                    val existing = hiveDao.getHiveByIdOnce(hiveEntity.id)
                    // A hive with unsynced local changes is not overwritten; the only server write
                    // allowed is filling a missing lastHarvestAt with the local one, and that
                    // happens only when the server value is null.
                    if (existing != null && existing.locallyModifiedAt > 0) {
                        if (hiveEntity.lastHarvestAt == null && existing.lastHarvestAt != null) {
                            hiveDao.upsertHive(hiveEntity.copy(lastHarvestAt = existing.lastHarvestAt))
                        }
                    } else {
                        hiveDao.upsertHive(hiveEntity)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error loading initial hives", e)
        }

        try {
            val respInsp = api.getInspections(apiaryId)
            if (respInsp.isSuccessful) {
                val list = respInsp.body()?.data ?: emptyList()
                // This plain insert runs without tombstone filtering or local-edit protection.
                inspectionDao.insertInspections(list.map { it.toEntity() })
            }
        } catch (e: Exception) {}

        try {
            val respQueens = api.getQueens(apiaryId)
            if (respQueens.isSuccessful) {
                val list = respQueens.body()?.data ?: emptyList()
                list.forEach { dto -> queenDao.upsertQueen(dto.toEntity(apiaryId)) }
            }
        } catch (e: Exception) {}

        syncQueenBatches(context, apiaryId)

        try {
            val response = api.getTasks(apiaryId)
            if (response.isSuccessful) {
                response.body()?.data?.let { taskDao.insertTasks(it) }
            }
        } catch (e: Exception) {}
    }

    suspend fun syncDataOnce(context: Context, apiaryId: String) = withContext(Dispatchers.IO) {
        syncDataOnceBody(context, apiaryId)
    }

    suspend fun startPollingData(context: Context, apiaryId: String) {
        coroutineScope {
            while (isActive) {
                try { syncDataOnce(context, apiaryId) } catch (e: Exception) { Log.e("REST_SYNC", "Sync error", e) }
                // Polls every 10 s until the calling scope is cancelled; a failed pass is logged
                // and the loop continues.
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
        withContext(Dispatchers.IO) {
            val record = RecordEntity(
                id = UUID.randomUUID().toString(),
                apiaryId = apiaryId,
                localPath = filePath,
                mode = mode,
                localTimestamp = localTimestamp,
                syncStatus = SyncStatus.PENDING
            )
            recordDao.insert(record)
        }
    }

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
                // A conflict reply returns without a resync, so local optimistic changes are not
                // refreshed from the server.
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
                    // The error body is parsed twice: "message" first, then "error"; unreadable or
                    // absent JSON gives a null message.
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

    suspend fun deleteApiary(context: Context, apiaryId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The tombstone is written before the local delete, so a failing delete still leaves
            // it recorded.
            PendingDeletionManager.addDeletion(context, apiaryId, "APIARY")
            apiaryDao.deleteApiary(apiaryId)
            true
        } catch (e: Exception) {
            Log.e("OFFLINE_REPO", "Error deleting apiary locally", e)
            false
        }
    }

    companion object {
        const val DEFAULT_APIARY_ID = "default"
        const val DEFAULT_APIARY_NAME = "Моя пасека"
    }
}
