package com.norsavia.viewmodel

/**
 * Logs the size and last message of an emitted chat history.
 */
suspend fun logChatHistory(entries: List<com.norsavia.viewmodel.ChatEntry>) {
    // Empty histories are not logged, which also keeps last() from throwing.
    if (entries.isNotEmpty()) {
        android.util.Log.d(
            "CHAT_DEBUG",
            "Emitting chat history with ${entries.size} items. Last message: ${entries.last().text.take(20)}..."
        )
    }
}
