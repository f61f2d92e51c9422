package com.norsavia.utils

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Short tones that mark the start and the end of a recording; release() frees the tone generator.
 */
class FeedbackHelper(context: Context) {
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)

    fun playStartFeedback() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }

    fun playStopFeedback() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 250)
    }

    fun release() {
        toneGenerator.release()
    }
}
