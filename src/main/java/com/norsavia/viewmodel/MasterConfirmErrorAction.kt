package com.norsavia.viewmodel

import com.norsavia.repository.MasterConfirmation

/**
 * Корутина из onConfirmMasterCommands: находит RecordEntity по id подтверждения
 * и помечает её статусом ERROR.
 */
class MasterConfirmErrorAction(
    private val viewModel: ApiaryViewModel,
    private val confirmation: MasterConfirmation
) {

    suspend operator fun invoke() {
        // If no record matches the confirmation id, nothing is written and the call returns
        // without error.
        val entity = viewModel.recordDao.getRecordByIdSync(confirmation.id) ?: return
        // copy keeps every other field, so only status changes in the stored row.
        viewModel.recordDao.update(entity.copy(processingStatus = "ERROR"))
    }
}
