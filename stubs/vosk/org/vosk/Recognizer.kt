// A stand-in, for this machine only, for the Vosk recogniser (see LibVosk.kt). It recognises nothing by
// itself: a run hands it the words it "hears" with Recognizer.hear(...). As Vosk does, each block of audio
// it is given hears one more word of that utterance (a growing partial result, {"partial": ...}), and the
// block after the last word ends it ({"text": ...}); reset() drops the words heard so far.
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

    private var words = emptyList<String>()
    private var count = 0
    private var text = ""

    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        if (count < words.size) {
            count++
            return false
        }
        if (words.isNotEmpty()) {
            text = words.joinToString(" ")
            reset()
            return true
        }
        words = heard.poll()?.split(" ") ?: return false
        count = 1
        return false
    }

    val result: String get() = JSONObject().put("text", text).toString()

    val partialResult: String get() = JSONObject().put("partial", words.take(count).joinToString(" ")).toString()

    /** The words still to come in the utterance are heard after it, as a new one. */
    fun reset() {
        words = words.drop(count)
        count = 0
    }

    override fun close() {}
}
