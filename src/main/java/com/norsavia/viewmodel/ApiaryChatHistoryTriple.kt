package com.norsavia.viewmodel

import com.norsavia.data.RecordMode
import java.time.Instant

/**
 * Key of apiary id, mode and the session start that applies to that mode.
 */
typealias ChatHistoryTriple = Triple<String, RecordMode, java.time.Instant>

/**
 * Combines apiary id and mode with the session start that belongs to that mode.
 */
suspend fun chatHistoryKey(
    apiaryId: String,
    mode: RecordMode,
    masterSessionStart: Instant,
    questionSessionStart: Instant
): ChatHistoryTriple =
    Triple(apiaryId, mode, if (mode != RecordMode.MASTER) questionSessionStart else masterSessionStart)
