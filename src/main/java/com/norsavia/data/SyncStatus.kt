package com.norsavia.data

/**
 * Only two states exist, so a record that has not yet been confirmed as recognised stays in
 * SYNCING, whether it is still queued, being sent or being processed.
 */
enum class SyncStatus {
    SYNCING, // Очередь, на отправке или процессинге
    /**
     * Set only once the backend has accepted the record and finished recognising it.
     */
    SYNCED   // Успешно попал на бэк и все распознано
}
