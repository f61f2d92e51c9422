package com.norsavia.utils

import android.content.Context
import android.content.Intent

/**
 * Stops the hands-free recording service (sync/ContinuousRecordService) if it runs.
 */
fun stopRecordingService(context: Context) {
    context.stopService(Intent().setClassName(context, "com.norsavia.sync.ContinuousRecordService"))
}
