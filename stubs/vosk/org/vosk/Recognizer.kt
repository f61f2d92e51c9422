// A stand-in, for this machine only, for the Vosk recogniser (see LibVosk.kt). It recognises nothing by
// itself: a run hands it the words it "hears" with Recognizer.hear(...); the next block of audio it is
// given then ends an utterance with those words, answered in Vosk's JSON form ({"text": ...}).
package org.vosk

import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

class Recognizer(model: Model?, sampleRate: Float, grammar: String) : AutoCloseable {
    companion object {
        private val heard = ConcurrentLinkedQueue<String>()

        fun hear(words: String) {
            heard.add(words)
        }
    }

    private var text = ""

    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        text = heard.poll() ?: return false
        return true
    }

    val result: String get() = JSONObject().put("text", text).toString()

    val partialResult: String get() = JSONObject().put("partial", "").toString()

    override fun close() {}
}
