/*
 * Moves data from the apiary with id "default" into the first listed apiary whose id differs, then
 * deletes the default apiary's rows and switches the selected apiary away from "default". Hives
 * are re-keyed as "<apiaryId>_<hiveNumber>". A missing hive is copied, and an existing one is
 * overwritten only when the default copy has a later locallyModifiedAt. Queens get their hive ids
 * rewritten, while records and batches only get a new apiaryId. All deletes run after all writes.
 */
package com.norsavia.viewmodel

import com.norsavia.data.ApiaryEntity

/**
 * Safely clean the default apiary seeded data once real apiaries exist.
 * We automatically copy any modified or missing data from 'default' to the first real apiary before purging 'default'.
 */
suspend fun ApiaryViewModel.migrateDefaultApiary(apiaries: List<ApiaryEntity>) {
    // We migrate to the first available real apiary
    val firstRealApiary = apiaries.firstOrNull { it.id != "default" }?.id
    // If this is null, nothing is copied or deleted, but the switch at the end can still run.
    val defaultApiary = db.apiaryDao().getApiaryByIdOnce("default")
    
    if (firstRealApiary != null && defaultApiary != null) {
        android.util.Log.i("ApiaryViewModel", "Starting migration of default apiary data to $firstRealApiary...")

        // 1. Migrate hives
        val defaultHives = db.hiveDao().getHivesForApiaryOnce("default")
        val hivesToInsert = defaultHives.map { dHive ->
            val targetHiveId = "${firstRealApiary}_${dHive.hiveNumber}"
            // Example: hive number 3 with first real apiary "a1" targets "a1_3", one lookup per
            // default hive.
            val rHive = db.hiveDao().getHiveByIdOnce(targetHiveId)

            if (rHive == null) {
                // Move missing hives
                dHive.copy(id = targetHiveId, apiaryId = firstRealApiary)
            } else {
                // Merge local changes (newest locallyModifiedAt preserved)
                if (dHive.locallyModifiedAt > rHive.locallyModifiedAt) {
                    // The copy keeps the real hive's id and other fields, and nullable default
                    // values replace real ones only when non-null.
                    rHive.copy(
                        status = dHive.status,
                        type = dHive.type,
                        lastInspectionDate = dHive.lastInspectionDate,
                        queenStatus = dHive.queenStatus ?: rHive.queenStatus,
                        batchId = dHive.batchId ?: rHive.batchId,
                        rearingStage = dHive.rearingStage ?: rHive.rearingStage,
                        locallyModifiedAt = dHive.locallyModifiedAt
                    )
                } else {
                    // Equal timestamps also land here, so ties keep the real hive.
                    null // real hive is newer
                }
            }
        }.filterNotNull()
        if (hivesToInsert.isNotEmpty()) {
            db.hiveDao().insertHives(hivesToInsert)
            android.util.Log.d("ApiaryViewModel", "✓ Migrated ${hivesToInsert.size} hives")
        }

        // 2. Migrate queens
        val defaultQueens = db.queenDao().getQueensForApiaryOnce("default")
        val queensToUpsert = defaultQueens.map { dQueen ->
            val targetHiveId = dQueen.hiveId?.let { id ->
                if (id.startsWith("default_")) {
                    // Example: "default_4" becomes "a1_4"; replace rewrites every occurrence, not
                    // only the leading one.
                    id.replace("default_", "${firstRealApiary}_")
                } else {
                    id
                }
            }
            // Queens are written unconditionally, with no timestamp comparison as hives have.
            dQueen.copy(apiaryId = firstRealApiary, hiveId = targetHiveId)
        }
        if (queensToUpsert.isNotEmpty()) {
            db.queenDao().upsertQueens(queensToUpsert)
            android.util.Log.d("ApiaryViewModel", "✓ Migrated ${queensToUpsert.size} queens")
        }

        // 3. Migrate inspection records
        val defaultRecords = db.recordDao().getRecordsByApiaryOnce("default")
        // Only apiaryId changes; each record keeps its own id and is inserted one call at a time.
        val recordsToUpsert = defaultRecords.map { it.copy(apiaryId = firstRealApiary) }
        if (recordsToUpsert.isNotEmpty()) {
            recordsToUpsert.forEach { db.recordDao().insert(it) }
            android.util.Log.d("ApiaryViewModel", "✓ Migrated ${recordsToUpsert.size} records")
        }

        // 4. Migrate queen batches
        val defaultBatches = db.queenBatchDao().getBatchesByApiaryOnce("default")
        val batchesToUpsert = defaultBatches.map { it.copy(apiaryId = firstRealApiary) }
        if (batchesToUpsert.isNotEmpty()) {
            db.queenBatchDao().upsertBatches(batchesToUpsert)
            android.util.Log.d("ApiaryViewModel", "✓ Migrated ${batchesToUpsert.size} breeder batches")
        }

        // 5. Auto clean default apiary
        db.apiaryDao().delete(defaultApiary)
        db.hiveDao().clearHives("default")
        db.queenDao().clearQueens("default")
        db.recordDao().clearRecords("default")
        db.queenBatchDao().deleteAllBatchesForApiary("default")
        
        android.util.Log.d("ApiaryViewModel", "✓ Safe auto-clean of default apiary data completed")
    }

    // Auto-switch if current apiaryId is still the default
    if (_apiaryId.value == "default" && firstRealApiary != null) {
        _apiaryId.value = firstRealApiary
        sessionManager.saveApiaryId(firstRealApiary)
        android.util.Log.i("ApiaryViewModel", "✓ Auto-switched current apiary from default to real: $firstRealApiary")
    }
}
