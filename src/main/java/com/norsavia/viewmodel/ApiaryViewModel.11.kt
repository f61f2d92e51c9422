package com.norsavia.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.data.RecordDao
import com.norsavia.data.RecordEntity
import com.norsavia.data.SyncStatus
import com.norsavia.repository.MasterConfirmation
import com.norsavia.repository.MasterExecutionResult
import com.norsavia.repository.OfflineRepository
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class ApiaryViewModel(
    application: Application,
    private val offlineRepository: OfflineRepository,
    private val recordDao: RecordDao,
) : AndroidViewModel(application) {

    private val _pendingConfirmation = MutableStateFlow<MasterConfirmation?>(null)
    private val _toastMessage = MutableSharedFlow<String>()
    private val _pendingConflict = MutableStateFlow<MasterConflict?>(null)
    /**
     * Maps a record id to its processing job, so at most one job runs per record.
     */
    private val processingJobsByRecordId = mutableMapOf<String, Job>()
    init {
        observeProcessingRecords()
    }

    private fun observeProcessingRecords() {
        viewModelScope.launch {
            // Each emission holds the full set of active records. Jobs start for new ids and are
            // cancelled for ids that are no longer in the set.
            recordDao.getActiveProcessingRecords().collect { activeRecords ->
                val activeIds = activeRecords.map { it.id }.toSet()

                activeRecords.forEach { record ->
                    if (!processingJobsByRecordId.containsKey(record.id)) {
                        /**
                         * This is a child of the collector coroutine, so it is cancelled when the
                         * collection stops.
                         */
                        val job = launch {
                            offlineRepository.processRecord(getApplication<Application>().applicationContext, record, getApiaryId())
                        }
                        processingJobsByRecordId[record.id] = job
                        /**
                         * Removes the entry when the job ends, so the record is processed again if
                         * it reappears as active.
                         */
                        job.invokeOnCompletion {
                            processingJobsByRecordId.remove(record.id)
                        }
                    }
                }

                // Works on a copy of the keys because entries are removed during the loop.
                processingJobsByRecordId.keys.toList()
                    .filterNot { it in activeIds }
                    .forEach { id ->
                        processingJobsByRecordId.remove(id)?.cancel()
                    }
            }
        }
    }

    private fun presentMasterConfirmation(record: RecordEntity) {
        // A record without an answer leaves the current confirmation unchanged.
        val answer = record.answer ?: return
        
        Log.d("ViewModel", "Presenting Master commands: ${answer.take(100)}...")
        
        try {
            // Формат ответа: { "advice": "...", "commands": [...] }
            val responseMap: Map<*, *> = Gson().fromJson(answer, Map::class.java)
            val parsedAdvice = responseMap["advice"] as? String
            
            // Elements are not checked to be maps. A missing or non-list "commands" value gives an
            // empty list.
            @Suppress("UNCHECKED_CAST")
            val parsedCommands: List<Map<String, Any?>> = 
                (responseMap["commands"] as? List<Map<String, Any?>>) ?: emptyList()
            
            val confirmation = MasterConfirmation(
                id = record.id,
                commands = parsedCommands,
                advice = parsedAdvice
            )
            
            _pendingConfirmation.value = confirmation
            
        } catch (e: Exception) {
            // Any parse failure clears the pending confirmation.
            Log.e("ViewModel", "Failed to parse master commands", e)
            _pendingConfirmation.value = null
        }
    }

    fun onConfirmConflict(conflict: MasterConflict) {
        viewModelScope.launch {
            _pendingConflict.value = null
            // Copies each command and adds force = true. The conflict's own maps stay unchanged.
            val forcedCommands = conflict.commands.map { cmd ->
                val m = cmd.toMutableMap(); m["force"] = true; m
            }
            val result = offlineRepository.executeMasterCommands(getApplication<Application>().applicationContext, getApiaryId(), forcedCommands, conflict.recordId)
            if (result is MasterExecutionResult.Success) {
                Log.i("ViewModel", "✓ Команды выполнены (force).")
                recordDao.getRecordByIdSync(conflict.recordId)?.let { rec ->
                    recordDao.update(rec.copy(syncStatus = SyncStatus.SYNCED, status = "DONE"))
                }
            } else {
                Log.e("ViewModel", "✗ Ошибка выполнения команд даже с force.")
                recordDao.getRecordByIdSync(conflict.recordId)?.let { rec ->
                    recordDao.update(rec.copy(status = "ERROR"))
                }
            }
        }
    }

    fun onDismissConflict() {
        // The launched block keeps its own reference to the conflict, so clearing the state below
        // does not affect it.
        _pendingConflict.value?.let { conflict ->
            viewModelScope.launch {
                recordDao.getRecordByIdSync(conflict.recordId)?.let { rec ->
                    recordDao.update(rec.copy(status = "CANCELLED"))
                }
            }
        }
        _pendingConflict.value = null
    }

    fun onConfirmMasterCommands(conf: MasterConfirmation) {
        viewModelScope.launch {
            _pendingConfirmation.value = null // Убираем диалог

            when (val result = offlineRepository.executeMasterCommands(
                context = getApplication<Application>().applicationContext,
                apiaryId = getApiaryId(),
                commands = conf.commands,
                recordId = conf.id
            )) {
                is MasterExecutionResult.Success -> {
                    Log.i("ViewModel", "✓ Команды выполнены.")

                    // Only the first DELETE_APIARY command is used. If the name is empty or
                    // matches no apiary (case-insensitive), the current apiary is deleted.
                    val deleteCommand = conf.commands.firstOrNull { it["action"] as? String == "DELETE_APIARY" }
                    if (deleteCommand != null) {
                        val nameToDelete = deleteCommand["name"] as? String
                        val targetApiaryId = if (!nameToDelete.isNullOrEmpty()) {
                            val apiaries = getAllApiaries().value
                            apiaries.find { it.name.equals(nameToDelete, ignoreCase = true) }?.id
                                ?: getApiaryId()
                        } else {
                            getApiaryId()
                        }
                        deleteApiary(targetApiaryId)
                    }

                    // Runs after any apiary deletion above.
                    withContext(Dispatchers.IO) {
                        runMasterCommandsOnIo(conf)
                    }
                }
                is MasterExecutionResult.Conflict -> {
                    Log.w("ViewModel", "⚠ Обнаружен конфликт: ${result.message}")
                    // Keeps the original commands so onConfirmConflict can resend them with force.
                    _pendingConflict.value = MasterConflict(conf.id, conf.commands, result.message)
                }
                is MasterExecutionResult.Error -> {
                    Log.e("ViewModel", "✗ Ошибка выполнения команд: ${result.message}")
                    withContext(Dispatchers.IO) {
                        runMasterCommandsErrorOnIo(conf)
                    }
                    // Emitted after the IO step. A null message falls back to a generic text.
                    _toastMessage.emit(result.message ?: "Ошибка выполнения команд")
                }
            }
        }
    }
}
