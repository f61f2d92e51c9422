/*
 * Marks the record named by a confirmation as processed and synced, writing back an updated copy
 * of it.
 */
package com.norsavia.viewmodel

import com.norsavia.data.SyncStatus
import com.norsavia.repository.MasterConfirmation

internal suspend fun confirmMasterCommand(model: ApiaryViewModel, confirmation: MasterConfirmation) {
    val record = model.recordDao.getRecordByIdSync(confirmation.id)
    // Unknown ids are ignored.
    if (record != null) {
        val updated = record.copy(processingStatus = "DONE", syncStatus = SyncStatus.SYNCED)
        model.recordDao.update(updated)
    }
}
