// A stand-in, for this machine only, for the Vosk speech library (com.alphacephei:vosk-android is not
// served here): only what sync/ContinuousRecordService calls. Logging is not configurable: nothing to set.
package org.vosk

object LibVosk {
    fun setLogLevel(level: LogLevel) {}
}
