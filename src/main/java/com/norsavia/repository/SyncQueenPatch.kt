package com.norsavia.repository

import android.util.Log
import com.norsavia.data.QueenEntity
import com.norsavia.network.QueenPatchRequest
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Отправляет PATCH для одной матки на сервер.
 * После успеха сбрасывает локальный защитный флаг (локальные изменения = 0).
 */
suspend fun syncQueenPatch(queen: QueenEntity, repository: OfflineRepository, apiaryId: String) {
    // Every failure is caught and only logged, so the caller never learns the sync failed and the
    // local change stays protected.
    try {
        // A failed parse leaves stats null, so the rest of the queen still syncs.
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

        val response = repository.api.patchQueen(apiaryId, queen.id, patchReq)

        // The flag is cleared only on a 2xx response, so a rejected or failed PATCH keeps the
        // local edit protected for a later retry.
        if (response.isSuccessful) {
            // Сбрасываем защитный флаг — данные успешно ушли на сервер.
            repository.queenDao.updateLocallyModifiedAt(queen.id, 0L)
            Log.d("OFFLINE_REPO", "Queen ${queen.id} synced & protection cleared")
        } else {
            Log.e("OFFLINE_REPO", "Sync failed for queen ${queen.id}: ${response.code()}")
        }
    } catch (e: Exception) {
        Log.e("OFFLINE_REPO", "Ошибка синхронизации матки: ${e.message}")
    }
}
