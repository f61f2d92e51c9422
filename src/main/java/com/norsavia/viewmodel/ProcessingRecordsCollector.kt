/*
 * Reacts to each emitted list of records in an active state. Records still PROCESSING trigger a
 * status poll. Records needing confirmation open the confirmation dialog through the view model.
 */
package com.norsavia.viewmodel

import android.util.Log
import com.norsavia.data.RecordEntity

internal class ProcessingRecordsCollector(
    private val model: ApiaryViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<RecordEntity>> {
    override suspend fun emit(value: List<RecordEntity>) {
        if (value.isNotEmpty()) {
            Log.d("Polling", "Database monitor: found ${value.size} records in active state")
        }
        // Records with any other status are ignored.
        for (record in value) {
            if (record.processingStatus == "PROCESSING") {
                Log.d("Polling", "Record ${record.id} is PROCESSING, triggering poll...")
                model.pollRecordStatus(record.id)
            } else if (record.processingStatus == "NEEDS_CONFIRMATION") {
                // Skips records whose confirmation or conflict dialog is already shown, so
                // repeated emissions of the same list don't present it again.
                val alreadyShowingDlg = model._pendingConfirmation.value?.id == record.id
                val alreadyShowingConflict = model._pendingConflict.value?.recordId == record.id
                if (!alreadyShowingDlg && !alreadyShowingConflict) {
                    Log.i("Polling", "Record ${record.id} NEEDS_CONFIRMATION! Presenting confirmation dialog.")
                    model.presentMasterConfirmation(record)
                }
            }
        }
    }
}
