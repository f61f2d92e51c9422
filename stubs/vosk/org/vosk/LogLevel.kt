// A stand-in, for this machine only, for the Vosk speech library's log levels (see LibVosk.kt).
package org.vosk

enum class LogLevel { INFO }
