/*
 * Wraps the platform recognizer so that a caller sees one growing transcript across many short
 * recognition sessions: the listener re-arms after each phrase and after silence, and the buffer
 * carries earlier phrases forward.
 */
package com.norsavia.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Continuous recognition on Android's SpeechRecognizer (Russian). Finished phrases collect in a
 * buffer until clearBuffer(): onPartialResult gets the buffer with the phrase being heard,
 * onResult the buffer with the finished phrase. Listening restarts after each phrase until stop().
 * Call from the main thread.
 */
class SpeechRecognizerHelper(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val onPartialResult: (String) -> Unit
) {
    private var recognizer: SpeechRecognizer? = null
    /**
     * Blocks a second start() and tells the callbacks whether to re-arm; stop() clears it first.
     */
    private var listening = false
    private val buffer = StringBuilder()

    fun start() {
        if (listening) return
        listening = true
        // Each start() builds a new recognizer, since stop() destroys the old one.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply { setRecognitionListener(listener) }
        listen()
    }

    fun stop() {
        listening = false
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Only the carried text is dropped; the next finished phrase starts the new buffer.
     */
    fun clearBuffer() {
        buffer.setLength(0)
    }

    private fun listen() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        recognizer?.startListening(intent)
    }

    /**
     * Joins with a space and trims, so buffer "один" and text "два" give "один два", while an
     * empty buffer with "два" gives "два".
     */
    private fun withBuffer(text: String) = "$buffer $text".trim()

    private fun firstText(bundle: Bundle?) =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private val listener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            val text = firstText(partialResults)
            if (text.isNotBlank()) onPartialResult(withBuffer(text))
        }

        // The joined text replaces the buffer, so it holds every phrase since clearBuffer(); an
        // empty result only trims it.
        override fun onResults(results: Bundle?) {
            val text = withBuffer(firstText(results))
            buffer.setLength(0)
            buffer.append(text)
            onResult(text)
            // Re-arming here keeps listening phrase after phrase; after stop() the flag is false,
            // so no session restarts.
            if (listening) listen()
        }

        override fun onError(error: Int) {
            Log.w("SpeechRecognizerHelper", "Recognition error $error")
            // Silence and unrecognised speech end a phrase; listening goes on.
            if (listening && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) listen()
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
