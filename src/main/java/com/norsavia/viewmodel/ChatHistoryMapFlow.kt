/*
 * Turns each list of recordings from an upstream flow into a flat chat transcript for one mode and
 * session. On every upstream emission, collect keeps the records of the given mode stamped after
 * sessionStart, sorts them by timestamp text, and builds one user entry per record plus at most
 * one assistant entry. The assistant text comes from the stored answer, pulled out of JSON when it
 * looks like an object, or else from a progress message picked by processing and sync status. The
 * rebuilt list is emitted whole each time, so downstream receives a full snapshot rather than
 * changes.
 */
package com.norsavia.viewmodel

import android.util.Log
import com.norsavia.data.RecordMode
import com.google.gson.Gson
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps recordings into chat entries for the provided mode.
 */
class ChatHistoryMapFlow(
    private val upstream: Flow<List<com.norsavia.data.RecordEntity>>,
    private val mode: RecordMode,
    private val sessionStart: Instant
) : Flow<List<com.norsavia.viewmodel.ChatEntry>> {
    /**
     * Each collect call subscribes to upstream again and reruns the mapping for every list it
     * delivers.
     */
    override suspend fun collect(
        collector: FlowCollector<List<com.norsavia.viewmodel.ChatEntry>>
    ) {
        upstream.collect { records ->
            val filtered = records
                .filter { record -> record.mode == mode }
                .filter { record ->
                    try {
                        /**
                         * The check is strict, so a record stamped exactly at sessionStart is
                         * dropped, while a timestamp that fails to parse lands in the catch and
                         * the record is kept.
                         */
                        Instant.parse(record.localTimestamp).isAfter(sessionStart)
                    } catch (e: Exception) {
                        true
                    }
                }
                .sortedBy { record -> record.localTimestamp }
            // The order comes from a plain string sort, which matches time order only while all
            // timestamps share one format.
            val output = mutableListOf<com.norsavia.viewmodel.ChatEntry>()
            for (record in filtered) {
                val entries = buildList {
                    // A non-blank transcript wins; otherwise work in flight or finished gets fixed
                    // progress text, and anything else gets a label from the last four id
                    // characters, so id "rec-0042" shows as "#0042".
                    val userText = when {
                        !record.transcript.isNullOrBlank() -> record.transcript
                        record.processingStatus == "PROCESSING" ||
                            record.processingStatus == "NEEDS_CONFIRMATION" ||
                            record.processingStatus == "DONE" ||
                            record.syncStatus == com.norsavia.data.SyncStatus.SYNCING ||
                            record.syncStatus == com.norsavia.data.SyncStatus.SYNCED -> "Распознаю голос..."
                        else -> "Запись #${record.id.takeLast(4)}"
                    }
                    // The "_u" and "_a" suffixes give a record's user and assistant entries
                    // distinct ids.
                    add(
                        com.norsavia.viewmodel.ChatEntry(
                            id = "${record.id}_u",
                            text = userText,
                            role = "USER",
                            timestamp = record.localTimestamp,
                            status = record.processingStatus
                        )
                    )
                    if (!record.answer.isNullOrBlank()) {
                        val answerText = try {
                            val trimmed = record.answer.trim()
                            // Only answers starting with "{" after trimming are parsed, with
                            // "advice" preferred over "answer"; {"advice":"Add a super"} yields
                            // "Add a super", and a map with neither string key falls back to the
                            // raw text.
                            if (trimmed.startsWith("{")) {
                                val map = Gson().fromJson(record.answer, Map::class.java)
                                (map["advice"] as? String) ?: (map["answer"] as? String) ?: record.answer
                            } else {
                                record.answer
                            }
                        } catch (e: Exception) {
                            // Malformed JSON is logged and the raw answer is shown instead of
                            // failing the whole list.
                            Log.e("CHAT_DEBUG", "Failed to parse answer: ${record.answer}", e)
                            record.answer
                        }
                        add(
                            com.norsavia.viewmodel.ChatEntry(
                                id = "${record.id}_a",
                                text = answerText,
                                role = "ASSISTANT",
                                timestamp = record.localTimestamp,
                                status = record.processingStatus
                            )
                        )
                    } else if (record.processingStatus == "PROCESSING" ||
                        record.processingStatus == "NEEDS_CONFIRMATION" ||
                        record.syncStatus == com.norsavia.data.SyncStatus.SYNCING ||
                        (record.syncStatus == com.norsavia.data.SyncStatus.SYNCED && record.processingStatus == "PENDING") ||
                        (record.processingStatus == "DONE" && record.answer.isNullOrBlank())
                    ) {
                        // A record still being worked on gets a progress reply whose status is set
                        // to PROCESSING whatever its own status is.
                        add(
                            com.norsavia.viewmodel.ChatEntry(
                                id = "${record.id}_a",
                                text = when (record.processingStatus) {
                                    "NEEDS_CONFIRMATION" -> "Мастер готовит ответ..."
                                    "DONE" -> "Получаю ответ ассистента..."
                                    else -> "Думаю..."
                                },
                                role = "ASSISTANT",
                                timestamp = record.localTimestamp,
                                status = "PROCESSING"
                            )
                        )
                    } else if (record.mode == RecordMode.QUESTION &&
                        record.processingStatus == "DONE" &&
                        record.answer.isNullOrBlank()
                    ) {
                        add(
                            com.norsavia.viewmodel.ChatEntry(
                                id = "${record.id}_a",
                                text = "Получаю ответ эксперта...",
                                role = "ASSISTANT",
                                timestamp = record.localTimestamp,
                                status = "PROCESSING"
                            )
                        )
                    }
                }
                output.addAll(entries)
            }
            // An empty list is emitted as well, so a mode or session with no records clears the
            // chat downstream.
            collector.emit(output)
        }
    }
}
