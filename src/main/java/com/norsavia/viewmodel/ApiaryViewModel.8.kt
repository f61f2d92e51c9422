package com.norsavia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.repository.OfflineRepository
import kotlinx.coroutines.launch
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class ApiaryViewModel(
    application: Application,
    private val offlineRepository: OfflineRepository
) : AndroidViewModel(application) {

    fun applyReorgStep(operationId: String) {
        viewModelScope.launch {
            offlineRepository.applyReorgStep(getApplication<Application>().applicationContext, operationId, apiaryId)
        }
    }

    fun selectReorgQueen(operationId: String, queenHiveId: String) {
        viewModelScope.launch {
            // An unknown operationId is ignored.
            val rOp = reorgOperations.value.find { it.id == operationId }
            if (rOp != null) {
                val updated = rOp.copy(queenHiveId = queenHiveId)
                offlineRepository.saveReorgOperation(updated)
            }
        }
    }

    fun assignReorgPair(operationId: String, partnerHiveNumber: Int) {
        viewModelScope.launch {
            val operations = reorgOperations.value
            val rOp = operations.find { it.id == operationId } ?: return@launch
            // An unknown id or an empty source list ends the call with nothing saved.
            val sourceNumStr = rOp.sourceHiveIds.firstOrNull() ?: return@launch
            
            // Обновляем текущую операцию: назначаем пару и переводим в DRAFT
            val updatedRop = rOp.copy(
                sourceHiveIds = listOf(sourceNumStr, partnerHiveNumber.toString()),
                targetHiveIds = listOf(sourceNumStr),
                status = "DRAFT"
            )
            offlineRepository.saveReorgOperation(updatedRop)
            
            // Удаляем операцию-близнеца (второй старый номер)
            val partnerOp = operations.find { 
                // The partner must be another operation still in PENDING_PAIR whose sources hold
                // the partner number; non-numeric ids never match. With no partner, only the save
                // above remains.
                it.id != operationId && 
                it.status == "PENDING_PAIR" &&
                it.sourceHiveIds.any { num -> num.toIntOrNull() == partnerHiveNumber } 
            } ?: return@launch
            offlineRepository.deleteReorgOperation(partnerOp.id)
        }
    }

    // Вспомогательная функция: преобразует относительные даты ("завтра", "послезавтра",
    // "неделя", "месяц") в дату формата dd.MM.yyyy, отсчитывая от baseDate.
    private fun resolveExplicitDate(dateStr: String?, baseDate: ZonedDateTime): String {
        // Null gives an empty string; text with no known phrase comes back unchanged and
        // untrimmed.
        if (dateStr == null) return ""
        val str = dateStr.trim().lowercase()
        return try {
            val targetDate = when {
                // "послезавтра" contains "завтра" and "две недел" contains "недел", so the longer
                // phrase must be tested first or it would resolve to +1 or +7 days.
                str.contains("послезавтра") -> baseDate.plusDays(2)
                str.contains("завтра") -> baseDate.plusDays(1)
                str.contains("две недел") -> baseDate.plusDays(14)
                str.contains("недел") -> baseDate.plusDays(7)
                str.contains("месяц") -> baseDate.plusMonths(1)
                else -> return dateStr
            }
            targetDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (e: Exception) {
            dateStr
        }
    }
}
