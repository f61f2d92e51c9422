/*
 * Keeps the microphone open in a foreground service and runs an offline Vosk recognizer over it.
 * Spoken start and stop phrases turn saving on and off, and each session becomes a 16 kHz mono
 * 16-bit WAV file queued for sync. onStartCommand unpacks the model from assets once, then
 * startListening runs one read loop. That loop feeds every chunk to a 3-second ring buffer, to the
 * recognizer and, while recording, to the open file. Recognized text calls startRecordingFile or
 * stopRecordingFile, which also update VoskStatusTracker; stopping patches the WAV header, inserts
 * a RecordEntity and triggers SyncManager.
 */
package com.norsavia.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.norsavia.data.ApiaryEntity
import com.norsavia.data.AppDatabase
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.SyncStatus
import com.norsavia.network.SessionManager
import com.norsavia.repository.OfflineRepository
import com.norsavia.utils.FeedbackHelper

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Started, not bound: lifecycle methods and the audio device callbacks run on the main thread,
 * while model unpacking, the read loop and record inserts run in serviceScope on IO threads.
 */
class ContinuousRecordService : Service() {

    private val TAG = "ContinuousService"
    private val CHANNEL_ID = "continuous_audio_channel"
    /**
     * Shared by the unpack job, the read loop and the record inserts; cancelled in onDestroy only
     * after stopListening has launched the insert for any open recording.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    
    private var voskModel: Model? = null
    private var recognizer: Recognizer? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Volatile because stopListening clears it from another thread while the IO read loop polls
     * it; it also makes repeated start intents skip setup, so only one loop is started.
     */
    @Volatile private var isRunning = false
    
    /**
     * Changed only by startRecordingFile and stopRecordingFile, which run inside the read loop's
     * synchronized block or from the synchronized stopListening.
     */
    private var isRecordingFile = false
    private val sampleRate = 16000
    /**
     * Twice the platform minimum for 16 kHz mono 16-bit; the same size is used for the recorder's
     * internal buffer and the per-read buffer, so one read returns at most this many bytes.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2
    
    // Continuous cache for a few seconds of audio to include before the trigger word
    private val ringBufferSize = sampleRate * 2 * 3 // 3 seconds (16-bit, 16000Hz)
    /**
     * Holds 96000 bytes (16000 samples/s × 2 bytes × 3 s); until 3 s have been read its older part
     * is still zeros, and a recording started that early begins with them.
     */
    private val ringBuffer = ByteArray(ringBufferSize)
    /**
     * Next byte to overwrite; once the ring has wrapped it is also the oldest byte, which is where
     * startRecordingFile begins copying.
     */
    private var ringBufferPos = 0
    
    private var currentFileStream: FileOutputStream? = null
    /**
     * Path of the open recording; stopRecordingFile reads it for the header and the insert, then
     * clears it.
     */
    private var currentFilePath: String? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var feedbackHelper: FeedbackHelper
    /**
     * Lowercased recognized text that opened the current recording; it is saved as triggerCommand
     * on its RecordEntity.
     */
    private var currentTriggerCommand: String? = null

    /**
     * Non-null only while this service has routed input to a Bluetooth device on S and later, so
     * stopBluetoothAudio clears only routing it set itself.
     */
    private var activeCommunicationDevice: AudioDeviceInfo? = null
    private var audioDeviceCallback: AudioDeviceCallback? = null

    override fun onCreate() {
        super.onCreate()
        feedbackHelper = FeedbackHelper(applicationContext)
        createNotificationChannel()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial lock keeps the CPU running with the screen off so the read loop continues; it
        // is acquired with a timeout in onStartCommand.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NorsaVia::HandsFree")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isRunning) {
            isRunning = true

            // Start foreground with microphone type where supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Both branches use notification id 1; the microphone service type is passed from
                // Q on.
                startForeground(1, createNotification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(1, createNotification())
            }
            
            // Timeout of 10,800,000 ms, so the lock releases itself after 3 hours even if
            // onDestroy never runs.
            wakeLock?.acquire(3 * 60 * 60 * 1000L /* 3 hours */)
            
            serviceScope.launch(Dispatchers.IO) {
                val modelDir = File(filesDir, "model-ru")
                val modelPath = modelDir.absolutePath
                
                // Extract assets if not present or not marked as unpacked
                val unpackedFile = File(modelDir, ".unpacked")
                // The marker is created only after every asset has copied, so an interrupted copy
                // leaves no marker and the next start wipes the folder and copies it again.
                val success = if (!unpackedFile.exists()) {
                    Log.i(TAG, "Unpacking Vosk model from assets...")
                    VoskStatusTracker.updateState(VoskState.UNPACKING)
                    if (modelDir.exists()) {
                        // Marker is missing but folder exists: clean it up first
                        modelDir.deleteRecursively()
                    }
                    var ok = copyAssetFolder(assets, "model-ru", modelPath)
                    if (ok) {
                        try {
                            unpackedFile.createNewFile()
                            Log.i(TAG, "Vosk model successfully unpacked.")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to create marker file: ${e.message}")
                            ok = false
                        }
                    } else {
                        Log.e(TAG, "Failed to unpack Vosk model from assets.")
                    }
                    ok
                } else {
                    true
                }

                // isRunning is checked again because the service may have been stopped during the
                // copy; then, or after a failed copy, the state goes back to IDLE and the service
                // stops itself.
                if (success && isRunning) {
                    startListening(modelPath)
                } else {
                    isRunning = false
                    VoskStatusTracker.updateState(VoskState.IDLE)
                    stopSelf()
                }
            }
        }
        
        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // pass a null intent, which this method never reads.
        return START_STICKY
    }

    /**
     * Opens the recognizer and the recorder and loops until isRunning goes false or a read fails;
     * the finally block then tears down the recorder, routing, any open recording and the Vosk
     * objects.
     */
    private fun startListening(modelPath: String) {
        if (!isRunning) return
        isRunning = true
        VoskStatusTracker.updateState(VoskState.LISTENING)

        // Bluetooth routing is requested before the recorder opens; the device callback repeats
        // the request when headsets connect later.
        startBluetoothAudio()
        registerAudioDeviceCallback()

        serviceScope.launch {
            try {
                // Short pause before opening the microphone on pre-S devices
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    delay(1000)
                }

                LibVosk.setLogLevel(LogLevel.INFO)
                voskModel = Model(modelPath)
                // The grammar limits recognition to these words plus [unk], so other speech comes
                // out as [unk] and cannot match the phrase checks in processVoskResult.
                recognizer = Recognizer(voskModel, sampleRate.toFloat(),
                    "[\"улей\", \"номер\", \"начать\", \"осмотр\", \"конец\", \"закончили\", \"стоп\", \"старт\", \"запись\", \"начало\", \"[unk]\"]")

                // Same 16 kHz mono 16-bit format that the recognizer, the silence check and the
                // WAV header all assume.
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                )

                audioRecord?.startRecording()

                Log.d(TAG, "Слушаем эфир. Микрофон захвачен.")

                val buffer = ByteArray(bufferSize)
                // Number of consecutive silent samples while recording
                var silentSamples = 0L

                // Each pass holds the service's lock, so stopListening never releases the
                // recorder or closes the file in the middle of a read or a write.
                while (isRunning) synchronized(this@ContinuousRecordService) {
                    // With no recorder the result is 0 and the pass does nothing.
                    val readResult = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    // A negative result is an error code (the recorder is dead or was never
                    // started): the loop ends instead of spinning on it.
                    if (readResult < 0) throw IllegalStateException("AudioRecord read failed: $readResult")
                    if (readResult > 0) {
                        
                        // 1. Проталкиваем аудио в кольцо
                        for (i in 0 until readResult) {
                            // Every read goes into the ring, recording or not, so it always holds
                            // the newest 3 s; for example, position 95999 plus one byte wraps to
                            // 0.
                            ringBuffer[ringBufferPos] = buffer[i]
                            ringBufferPos = (ringBufferPos + 1) % ringBufferSize
                        }

                        // 2. Распознавание текста Vosk'ом
                        recognizer?.let { rec ->
                            if (rec.acceptWaveForm(buffer, readResult)) {
                                // Final results arrive when Vosk ends an utterance; partials are
                                // checked too, so a command acts before the speaker pauses.
                                processVoskResult(rec.result)
                            } else {
                                processVoskResult(rec.partialResult)
                            }
                        }

                        // 3. Если идет запись в файл - пишем в него сырые байты
                        if (isRecordingFile && currentFileStream != null) {
                            // Raw PCM is appended after the 44-byte placeholder; writeWavHeader
                            // fills in the sizes when the recording stops.
                            currentFileStream?.write(buffer, 0, readResult)
                            
                            // 4. Auto-stop по тишине (более 30 секунд тишины)
                            // Простая проверка на амплитуду тишины
                            var amplitude = 0
                            for (i in 0 until readResult - 1 step 2) {
                                // Builds a little-endian 16-bit sample, with the low byte unsigned
                                // and the high byte sign-extended by toInt; for example, bytes
                                // 0x00, 0xFE give -512, which counts as sound.
                                val value = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
                                if (abs(value) > 500) {
                                    amplitude = 1000 // Есть звук
                                    break
                                }
                            }

                            // A chunk is silent only if no sample exceeds 500 in magnitude, so one
                            // louder sample resets the count.
                            if (amplitude <= 500) {
                                // Тишина (считаем по ~16000 семплов в секунду)
                                silentSamples += (readResult / 2)
                                // The limit is 480000 samples, about 30 s at 16 kHz; each silent
                                // chunk adds readResult/2, so a 3200-byte read adds 1600.
                                if (silentSamples > sampleRate * 30) { // более 30 сек кряду
                                    Log.i(TAG, "Авто-стоп по тишине")
                                    stopRecordingFile()
                                    silentSamples = 0
                                }
                            } else {
                                silentSamples = 0 // Кто-то сказал - сбрасываем
                            }
                        } else {
                            // Reset while not recording, so each recording starts its silence
                            // count at zero.
                            silentSamples = 0
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches the read-failure exception thrown above as well as any file, recognizer
                // or recorder error inside the loop.
                Log.e(TAG, "Audio loop error: ${e.message}")
                // Listening is over, so the service (foreground, wake lock) stops too.
                stopSelf()
            } finally {
                // Runs on every exit, including a normal one after isRunning was cleared
                // elsewhere; a second stopListening call does little, because each of its steps
                // checks its own state.
                stopListening()
                releaseVoskResources()
            }
        }
    }

    /**
     * Takes the text of a final or partial result and, by substring match, starts a recording when
     * none is open or stops the open one; each call checks only one of the two.
     */
    private fun processVoskResult(jsonString: String) {
        val textBody = extractText(jsonString).lowercase().trim()
        if (textBody.isEmpty()) return
        
        // Команды запуска (работают если запись НЕ идет)
        if (!isRecordingFile) {
            // A phrase may sit anywhere in the utterance; the whole lowercased text is kept as the
            // trigger command.
            if (textBody.contains("улей номер") || textBody.contains("начать осмотр") || textBody.contains("старт") || textBody.contains("начало") || textBody.contains("запись")) {
                currentTriggerCommand = textBody
                startRecordingFile()
                // The utterance is cleared, so its repeated partials cannot fire again.
                recognizer?.reset()
            }
        } 
        // Команды остановки (работают если запись ИДЕТ)
        else {
            // Checked only while recording, so a stop word heard while idle does nothing.
            if (textBody.contains("конец осмотра") || textBody.contains("закончили") || textBody.contains("стоп") || textBody.contains("конец")) {
                stopRecordingFile()
                recognizer?.reset()
            }
        }
    }

    /**
     * Plays the pattern once (repeat index -1); a device without a vibrator is skipped and any
     * error is only logged.
     */
    @Suppress("DEPRECATION")
    private fun vibrate(pattern: LongArray) {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Vibration feedback failed", e)
        }
    }

    /**
     * Runs under the read loop's lock; the 44 zero bytes and the ring copy go in before any live
     * audio, so the file starts about 3 s before the current chunk.
     */
    private fun startRecordingFile() {
        if (isRecordingFile) return
        isRecordingFile = true
        VoskStatusTracker.updateState(VoskState.RECORDING)
        
        // Сигнал начала записи
        feedbackHelper.playStartFeedback()
        
        val dir = File(cacheDir, "recordings")
        dir.mkdirs()
        val file = File(dir, "apiary_voice_${System.currentTimeMillis()}.wav")
        currentFilePath = file.absolutePath
        
        currentFileStream = FileOutputStream(file)
        // Пишем пустой WAV заголовок (44 байта), его обновим в конце
        currentFileStream?.write(ByteArray(44)) 
        
        // Сливаем предыдущие 3 секунды из кольца (чтобы захватить начало фразы)
        val tempBuffer = ByteArray(ringBufferSize)
        // Unrolls the ring oldest-first: from ringBufferPos to the end, then from 0 up to
        // ringBufferPos; for example, with position 1000, bytes 1000..95999 come first, then
        // 0..999.
        var outPos = 0
        for (i in ringBufferPos until ringBufferSize) {
            tempBuffer[outPos++] = ringBuffer[i]
        }
        for (i in 0 until ringBufferPos) {
            tempBuffer[outPos++] = ringBuffer[i]
        }
        
        currentFileStream?.write(tempBuffer)
        Log.i(TAG, "▶️ Запись начата: ${file.name}")
    }

    /**
     * The stream is closed before the header is patched, because writeWavHeader reopens the file
     * and sizes the header from its final length.
     */
    private fun stopRecordingFile() {
        if (!isRecordingFile) return
        isRecordingFile = false
        VoskStatusTracker.updateState(VoskState.LISTENING)
        
        // Сигнал окончания записи
        feedbackHelper.playStopFeedback()
        
        currentFileStream?.close()
        currentFileStream = null
        
        // The path and the trigger command are captured here because both are cleared right after
        // the insert coroutine is launched, and a new recording may set them before it runs.
        currentFilePath?.let { path ->
            writeWavHeader(File(path))
            Log.i(TAG, "⏹ Запись завершена: $path")
            val triggerCommand = currentTriggerCommand
            currentTriggerCommand = null
            
            // Кладем запись в базу и инициируем функцию синхронизации
            // (NonCancellable: a recording closed by onDestroy is still saved)
            serviceScope.launch(NonCancellable) {
                val db = AppDatabase.getInstance(applicationContext)
                val sessionManager = SessionManager.getInstance(applicationContext)
                // With no stored apiary the id falls back to default; insertIgnore keeps an
                // existing apiary row or creates one with the default name, so the record's apiary
                // row exists before the record is inserted.
                val apiaryId = sessionManager.getApiaryId() ?: "default"
                db.apiaryDao().insertIgnore(ApiaryEntity(apiaryId, OfflineRepository.DEFAULT_APIARY_NAME))
                val record = RecordEntity(
                    id = UUID.randomUUID().toString(),
                    apiaryId = apiaryId,
                    filePath = path,
                    localTimestamp = Instant.now().toString(),
                    syncStatus = SyncStatus.SYNCING,
                    mode = RecordMode.INSPECTION,
                    triggerCommand = triggerCommand
                )
                db.recordDao().insert(record)
                SyncManager.triggerImmediateSync(applicationContext)
            }
        }
        // Cleared even when it was already null, so a later stop cannot reuse an old path.
        currentFilePath = null
    }

    /**
     * Overwrites the first 44 bytes in place with a PCM header whose sizes come from the file
     * length; for example, a 160044-byte file gives data size 160000 and RIFF size 160036.
     */
    private fun writeWavHeader(file: File) {
        // Стандартный заголовок PCM 16-bit Mono 16kHz
        val wavHeader = ByteArray(44)
        val fileSize = file.length() - 44
        val totalSize = file.length() - 8
        val channels = 1
        val bitsPerSample = 16
        // 16000 × 1 × 16 / 8 = 32000 bytes per second.
        val byteRate = sampleRate * channels * bitsPerSample / 8

        // RIFF
        wavHeader[0] = 'R'.code.toByte(); wavHeader[1] = 'I'.code.toByte(); wavHeader[2] = 'F'.code.toByte(); wavHeader[3] = 'F'.code.toByte()
        // Every multi-byte field is little-endian: the low byte first, then the bytes shifted by
        // 8, 16 and 24.
        wavHeader[4] = (totalSize and 0xff).toByte(); wavHeader[5] = (totalSize shr 8 and 0xff).toByte(); wavHeader[6] = (totalSize shr 16 and 0xff).toByte(); wavHeader[7] = (totalSize shr 24 and 0xff).toByte()
        // WAVE
        wavHeader[8] = 'W'.code.toByte(); wavHeader[9] = 'A'.code.toByte(); wavHeader[10] = 'V'.code.toByte(); wavHeader[11] = 'E'.code.toByte()
        // fmt 
        wavHeader[12] = 'f'.code.toByte(); wavHeader[13] = 'm'.code.toByte(); wavHeader[14] = 't'.code.toByte(); wavHeader[15] = ' '.code.toByte()
        
        // fmt chunk size 16, followed by audio format 1 for PCM.
        wavHeader[16] = 16; wavHeader[17] = 0; wavHeader[18] = 0; wavHeader[19] = 0
        wavHeader[20] = 1; wavHeader[21] = 0 // PCM
        wavHeader[22] = channels.toByte(); wavHeader[23] = (channels shr 8).toByte()
        wavHeader[24] = (sampleRate and 0xff).toByte(); wavHeader[25] = (sampleRate shr 8 and 0xff).toByte(); wavHeader[26] = (sampleRate shr 16 and 0xff).toByte(); wavHeader[27] = (sampleRate shr 24 and 0xff).toByte()
        wavHeader[28] = (byteRate and 0xff).toByte(); wavHeader[29] = (byteRate shr 8 and 0xff).toByte(); wavHeader[30] = (byteRate shr 16 and 0xff).toByte(); wavHeader[31] = (byteRate shr 24 and 0xff).toByte()
        // Block align is 1 channel × 16 bits / 8 = 2 bytes per frame, followed by 16 bits per
        // sample.
        wavHeader[32] = (channels * bitsPerSample / 8).toByte(); wavHeader[33] = 0; wavHeader[34] = bitsPerSample.toByte(); wavHeader[35] = 0
        // data
        wavHeader[36] = 'd'.code.toByte(); wavHeader[37] = 'a'.code.toByte(); wavHeader[38] = 't'.code.toByte(); wavHeader[39] = 'a'.code.toByte()
        wavHeader[40] = (fileSize and 0xff).toByte(); wavHeader[41] = (fileSize shr 8 and 0xff).toByte(); wavHeader[42] = (fileSize shr 16 and 0xff).toByte(); wavHeader[43] = (fileSize shr 24 and 0xff).toByte()

        try {
            // rw mode opens without truncating, so only the placeholder bytes change and the audio
            // after them stays; on failure the zero header is left in place.
            RandomAccessFile(file, "rw").use { 
                it.write(wavHeader, 0, 44)
            }
        } catch (e: Exception) {
            Log.e(TAG, "WAV header write failed", e)
        }
    }

    /**
     * On S and later picks the first available Bluetooth SCO or BLE headset device and remembers
     * it only when setCommunicationDevice succeeds; before S it starts classic SCO. Errors are
     * logged, not thrown, so listening goes on either way.
     */
    private fun startBluetoothAudio() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.getAvailableCommunicationDevices()
                val btDevice = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                }
                if (btDevice != null) {
                    if (audioManager.setCommunicationDevice(btDevice)) {
                        activeCommunicationDevice = btDevice
                        Log.i(TAG, "Successfully routed audio to communication device: ${btDevice.productName}")
                    } else {
                        Log.w(TAG, "Failed to set communication device to Bluetooth")
                    }
                } else {
                    Log.d(TAG, "No Bluetooth communication devices available")
                }
            } else {
                // Check permission before using classic SCO (BLUETOOTH_CONNECT exists from S on only)
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                    Log.d(TAG, "Classic Bluetooth SCO started")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Bluetooth audio routing: ${e.message}")
        }
    }

    /**
     * Reverses only what startBluetoothAudio turned on: the communication device this service set,
     * or classic SCO while it is on.
     */
    private fun stopBluetoothAudio() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (activeCommunicationDevice != null) {
                    audioManager.clearCommunicationDevice()
                    activeCommunicationDevice = null
                    Log.d(TAG, "Communication device cleared")
                }
            } else {
                if (audioManager.isBluetoothScoOn) {
                    audioManager.isBluetoothScoOn = false
                    audioManager.stopBluetoothSco()
                    Log.d(TAG, "Classic Bluetooth SCO stopped")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Bluetooth audio routing: ${e.message}")
        }
    }

    /**
     * Callbacks are posted to the main looper, not the IO thread that registers them; an added
     * device retries routing.
     */
    private fun registerAudioDeviceCallback() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioDeviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                Log.d(TAG, "Audio devices added, checking for Bluetooth headset...")
                startBluetoothAudio()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                Log.d(TAG, "Audio devices removed, updating routing...")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audioManager.getAvailableCommunicationDevices()
                    // Reroutes only when the device this service routed to is no longer listed;
                    // other removals leave routing as it is.
                    if (activeCommunicationDevice != null && !devices.contains(activeCommunicationDevice)) {
                        stopBluetoothAudio()
                        startBluetoothAudio()
                    }
                }
            }
        }
        audioManager.registerAudioDeviceCallback(audioDeviceCallback!!, Handler(Looper.getMainLooper()))
    }

    /**
     * Does nothing when no callback is registered, so repeated stopListening calls are harmless.
     */
    private fun unregisterAudioDeviceCallback() {
        audioDeviceCallback?.let { callback ->
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.unregisterAudioDeviceCallback(callback)
            audioDeviceCallback = null
        }
    }

    /**
     * Shares the instance monitor with the read loop, so it waits for the current pass to finish;
     * clearing isRunning first makes that pass the last.
     */
    @Synchronized
    private fun stopListening() {
        try {
            isRunning = false
            stopBluetoothAudio()
            unregisterAudioDeviceCallback()
            
            // Stop and release errors are swallowed separately, so release still runs after stop
            // fails.
            audioRecord?.let {
                try { it.stop() } catch (_: Exception) {}
                try { it.release() } catch (_: Exception) {}
            }
            audioRecord = null
            // A recording still open (service destroyed, loop failed) is closed and saved.
            stopRecordingFile()
            VoskStatusTracker.updateState(VoskState.IDLE)
        } catch (e: Exception) {
            Log.e(TAG, "Error in stopListening", e)
        }
    }

    /**
     * Closes the recognizer before the model it was built from; it is called only from the read
     * loop's finally, after the last pass.
     */
    private fun releaseVoskResources() {
        try {
            recognizer?.close()
        } catch (_: Exception) {}
        recognizer = null
        try {
            voskModel?.close()
        } catch (_: Exception) {}
        voskModel = null
    }

    /**
     * stopListening runs before serviceScope.cancel, so an open recording is closed and its insert
     * launched first; the isHeld check covers a lock its 3-hour timeout already released.
     */
    override fun onDestroy() {
        stopListening()
        serviceScope.cancel()
        feedbackHelper.release()
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "Task removed (app swiped away). Stopping continuous record service.")
        // stopSelf leads to onDestroy, which stops listening and saves any open recording.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel must exist before startForeground posts its notification; low importance shows
     * it without sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Hands-free Voice Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Apiary Voice: Свободные руки")
            .setContentText("Микрофон слушает эфир...")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .build()
    }

    /**
     * Walks the asset tree: a path with an empty listing is copied as a file, otherwise its
     * directory is created and each child copied; the first failure returns false, so the caller
     * creates no marker.
     */
    private fun copyAssetFolder(assetManager: AssetManager, fromAssetPath: String, toPath: String): Boolean {
        try {
            val files = assetManager.list(fromAssetPath)
            if (files.isNullOrEmpty()) {
                // It's a file
                return copyAssetFile(assetManager, fromAssetPath, toPath)
            } else {
                // It's a directory
                val dir = File(toPath)
                if (!dir.exists()) dir.mkdirs()
                for (file in files) {
                    val nextFrom = "$fromAssetPath/$file"
                    val nextTo = "$toPath/$file"
                    if (!copyAssetFolder(assetManager, nextFrom, nextTo)) {
                        return false
                    }
                }
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy folder: $fromAssetPath to $toPath", e)
            return false
        }
    }

    /**
     * Overwrites any existing file at toPath; use closes both streams even when the copy throws.
     */
    private fun copyAssetFile(assetManager: AssetManager, fromAssetPath: String, toPath: String): Boolean {
        try {
            assetManager.open(fromAssetPath).use { inputStream ->
                FileOutputStream(File(toPath)).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy file: $fromAssetPath to $toPath", e)
            return false
        }
    }

    /**
     * Final results carry text and partial results carry partial; malformed JSON or neither key
     * gives an empty string, which processVoskResult ignores.
     */
    private fun extractText(json: String): String {
        return try {
            val item = JSONObject(json)
            if (item.has("text")) item.getString("text")
            else if (item.has("partial")) item.getString("partial")
            else ""
        } catch (e: Exception) {
            ""
        }
    }
}
