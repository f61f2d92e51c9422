/*
 * Describes one entity queued for deletion, stamped with its creation time in milliseconds.
 */
package com.norsavia.sync

data class PendingDeletion(
    val entityId: String,
    val entityType: String,
    val apiaryId: String,
    val deletedAt: Long = System.currentTimeMillis()
)
