package com.norsavia.repository

import android.content.Context
import android.util.Log
import com.norsavia.network.toEntity
import com.norsavia.sync.PendingDeletionManager

internal suspend fun OfflineRepository.syncDataOnce(context: Context, apiaryId: String) {
    val nowSync = System.currentTimeMillis()
    val PROTECTION_WINDOW_MS = 45000L
    val pendingDeletions = com.norsavia.sync.PendingDeletionManager.getDeletions(context)

    // If this apiary has a pending local deletion, nothing is synced, so a deleted apiary is not
    // pulled back before the server hears of it.
    if (pendingDeletions.any { it.entityId == apiaryId && it.entityType == "APIARY" }) {
        Log.d("REST_SYNC", "Skipping sync polling for deleted apiary: $apiaryId")
        return
    }

    // 1. Apiaries (Smart Merge + Stale Deletion)
    try {
        val apiariesResponse = api.getApiaries()
        if (apiariesResponse.isSuccessful) {
            // A null body is treated as an empty list, which marks every local apiary except
            // "default" as stale.
            val allRemoteApiaries = apiariesResponse.body()?.data ?: emptyList()
            val apiaryDeletions = pendingDeletions.filter { it.entityType == "APIARY" }.associateBy { it.entityId }
            // Skip remote apiaries deleted locally after their last server update; otherwise drop the pending deletion
            val remoteApiaries = allRemoteApiaries.filter { remote ->
                val deletion = apiaryDeletions[remote.id] ?: return@filter true
                // A deletion made after the server's last update wins, and the remote apiary is
                // skipped. If the server copy is newer or equal, it is restored and the pending
                // deletion is dropped.
                if (deletion.deletedAt > parseIsoToMs(remote.updatedAt)) {
                    false
                } else {
                    PendingDeletionManager.removeDeletion(context, remote.id, "APIARY")
                    true
                }
            }
            // Locally deleted apiaries are absent from this set, so the stale pass below also
            // removes them from the database.
            val remoteIds = remoteApiaries.map { it.id }.toSet()

            // --- STALE DATA DELETION (apiaries) ---
            val localApiaries = apiaryDao.getAllApiariesOnce()
            localApiaries.forEach { localApiary ->
                if (localApiary.id !in remoteIds && localApiary.id != "default") {
                    Log.i("REST_SYNC", "Deleting stale local apiary: ${localApiary.name} (${localApiary.id})")
                    // Also delete related data (inspections etc.)
                    val hives = hiveDao.getHivesForApiaryOnce(localApiary.id)
                    // Inspections are keyed by hive number, so they must be deleted while the hive
                    // rows still exist to be looked up.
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
                apiaryDao.update(local.copy(
                    name = remote.name,
                    latitude = remote.latitude ?: local.latitude,
                    longitude = remote.longitude ?: local.longitude,
                    seasonalSummary = remote.seasonalSummary ?: local.seasonalSummary
                ))
            } else {
                apiaryDao.insert(remote.toEntity())
            }
        } // end remoteApiaries.forEach
    } // end if (apiariesResponse.isSuccessful)
    } catch (e: Exception) {
        // A failure here is logged but does not stop the hive, inspection, queen and batch steps,
        // which each fail independently.
        Log.e("REST_SYNC", "Apiaries sync error", e)
    }


    // 2. Hives
    try {
            val hivesResponse = api.getHives(apiaryId)
            if (hivesResponse.isSuccessful) {
                hivesResponse.body()?.data?.let { remoteHives ->
                    val remoteHiveIds = remoteHives.mapNotNull { it.id }
                    // Hives with a null id are left out of this list, and stale rows are deleted
                    // before the upserts.
                    hiveDao.deleteStaleHives(apiaryId, remoteHiveIds)
                    remoteHives.forEach { remoteHiveDto ->
                        val remoteHive = remoteHiveDto.toEntity(apiaryId)
                        val localHive = hiveDao.getHiveByIdOnce(remoteHive.id)
                        if (localHive == null) {
                            hiveDao.insertHives(listOf(remoteHive))
                        } else if (localHive.locallyModifiedAt > 0L) {
                            // Local edits win for 45 s after locallyModifiedAt, or indefinitely
                            // while status is "MERGED". Example: edited at 10,000 ms and synced at
                            // 40,000 ms gives 30,000 < 45,000, so the hive stays protected.
                            val localTimePriority = (nowSync - localHive.locallyModifiedAt) < PROTECTION_WINDOW_MS || localHive.status == "MERGED"
                            if (localTimePriority) {
                                Log.d("OFFLINE_REPO", "Hive ${remoteHive.hiveNumber} PROTECTED from server overwrite")
                                // Only status, queenStatus and locallyModifiedAt are taken from
                                // the local row; every other field comes from the server copy.
                                hiveDao.insertHives(listOf(remoteHive.copy(
                                    status = localHive.status,
                                    queenStatus = localHive.queenStatus,
                                    locallyModifiedAt = localHive.locallyModifiedAt
                                )))
                            } else {
                                hiveDao.insertHives(listOf(remoteHive))
                            }
                        } else {
                            // A hive with no local edits (locallyModifiedAt of 0) is overwritten
                            // by the server copy.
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

}
