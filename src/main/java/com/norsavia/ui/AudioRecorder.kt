/*
 * Records microphone audio into a timestamped file under the cache "recordings" folder, first
 * trying to route input through a Bluetooth headset. start builds and configures a MediaRecorder,
 * stop finishes the file and returns its path only if the file is non-empty, and cancel discards
 * it. The recorder field also serves as the recording flag. cleanup is the one place that releases
 * it, clears the stored path and undoes the Bluetooth routing, and every exit path goes through
 * it. Calls must alternate: start, then stop or cancel.
 */
package com.norsavia.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recorder с умной настройкой кодека и Bluetooth SCO.
 */
class AudioRecorder(private val context: Context) {

    companion object {
        private const val TAG = "AudioRecorder"
    }

    private var recorder: MediaRecorder? = null
    private var currentFilePath: String? = null

    /**
     * Becomes true as soon as start assigns the recorder, before prepare, and stays true until
     * cleanup sets it back to null.
     */
    val isRecording: Boolean get() = recorder != null

    fun start(): Boolean {
        // A second start is rejected without touching the running recorder or its file.
        if (recorder != null) {
            Log.w(TAG, "Already recording, ignoring start()")
            return false
        }

        try {
            // Start Bluetooth routing logic
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // API 31 and above route through a communication device. Older versions use the
                // SCO calls, and only when MODIFY_AUDIO_SETTINGS is granted (BLUETOOTH_CONNECT
                // exists from API 31 on only). Routing errors are logged and ignored, so recording
                // still starts on the default microphone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // The first device of either headset type is picked. If there is none, nothing
                    // is routed and the built-in microphone is used.
                    val device = am.availableCommunicationDevices.find {
                        it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
                    }
                    if (device != null) {
                        am.setCommunicationDevice(device)
                        Log.i(TAG, "Routed manual recording audio to: ${device.productName}")
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                        am.startBluetoothSco()
                        am.isBluetoothScoOn = true
                        Log.d(TAG, "Classic Bluetooth SCO started for manual recording")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start Bluetooth audio routing: ${e.message}")
            }

            val cacheDir = File(context.cacheDir, "recordings")
            // The mkdirs result is ignored. If the folder cannot be created, the error shows up
            // later at prepare and goes to the outer catch.
            cacheDir.mkdirs()

            // The name has one-second resolution, so two starts within the same second produce the
            // same file name.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            
            // Выбираем лучший формат (OGG/OPUS на API 29+)
            val useOpus = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
            val extension = if (useOpus) "ogg" else "m4a"
            val file = File(cacheDir, "apiary_voice_$timestamp.$extension")
            currentFilePath = file.absolutePath

            val mr = createMediaRecorder()
            // Held at once, so the catch below releases it if a setup step throws; the catch
            // clears it again, so a failed setup never leaves isRecording true.
            recorder = mr
            // MediaRecorder needs this order: source, then output format, then encoder, then
            // bitrate and output file, and prepare before start. Any other order throws
            // IllegalStateException.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)

            if (useOpus) {
                mr.setOutputFormat(MediaRecorder.OutputFormat.OGG)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            } else {
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }

            mr.setAudioEncodingBitRate(128_000)
            mr.setOutputFile(file.absolutePath)

            mr.prepare()
            mr.start()

            Log.d(TAG, "▶ Recording started: ${file.absolutePath} (Format: ${if (useOpus) "OGG/OPUS" else "M4A/AAC"})")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "✗ Failed to start recording", e)
            // Releases the recorder, clears the path and undoes the Bluetooth routing.
            cleanup()
            return false
        }
    }

    fun stop(): String? {
        if (recorder == null) {
            Log.w(TAG, "Not recording, ignoring stop()")
            return null
        }
        // The path is read before cleanup runs, because cleanup, which also runs from the finally
        // block, clears currentFilePath.
        val path = currentFilePath
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start almost at once.
            recorder?.stop()
            Log.d(TAG, "■ Recording stopped: $path")
        } catch (e: Exception) {
            Log.e(TAG, "✗ Failed to stop recording (possibly too short)", e)
            path?.let { File(it).delete() }
            // The finally block calls cleanup again. With the recorder already null, the second
            // call only clears the routing again.
            cleanup()
            return null
        } finally {
            cleanup()
        }
        
        val file = path?.let { File(it) }
        // A file of zero length counts as a failed recording and is deleted, so callers only ever
        // get a path to a file with data.
        if (file != null && file.exists() && file.length() > 0) {
            return path
        } else {
            Log.w(TAG, "⚠ Recording file is empty or missing")
            file?.delete()
            return null
        }
    }

    /**
     * Safe to call when nothing is recording. The path is read before cleanup clears it, and the
     * file is deleted only after the recorder is released.
     */
    fun cancel() {
        val path = currentFilePath
        cleanup()
        path?.let {
            File(it).delete()
            Log.d(TAG, "✗ Recording cancelled: $it")
        }
    }

    private fun cleanup() {
        // Errors from release are swallowed, so the fields and the routing are always reset even
        // when the recorder is in a bad state.
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        currentFilePath = null

        // Stop Bluetooth routing
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // This runs on every cleanup on API 31 and above, even when start found no headset
                // to route to.
                am.clearCommunicationDevice()
                Log.d(TAG, "Communication device cleared for manual recording")
            } else {
                // Below API 31, SCO is stopped only while it is on. This matches start, which
                // turns it on only when MODIFY_AUDIO_SETTINGS is granted.
                if (am.isBluetoothScoOn) {
                    am.isBluetoothScoOn = false
                    am.stopBluetoothSco()
                    Log.d(TAG, "Bluetooth SCO stopped for manual recording")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop Bluetooth audio routing: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun createMediaRecorder(): MediaRecorder {
        // API 31 and above use the constructor that takes a Context. Older versions fall back to
        // the deprecated no-argument one, and the Suppress annotation silences that warning.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
    }
}
