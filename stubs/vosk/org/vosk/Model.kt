// A stand-in, for this machine only, for a Vosk speech model (see LibVosk.kt): it loads nothing, but
// like the real one it fails when the model folder (unpacked from the app's assets) is missing.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    init {
        if (!File(path).isDirectory) throw IOException("Failed to create a model")
    }

    override fun close() {}
}
