/*
 * Drives ContinuousRecordService through Robolectric's AudioRecord shadow, whose reads are
 * answered from the `mic` queue. Each queued pair gives the byte that fills the requested block
 * and optionally the words passed to `Recognizer.hear` as that block is read. Setup turns
 * hands-free mode on, starts the service with the intent this produces, and waits until it is
 * listening with the microphone open. Tests then feed blocks, watch `VoskStatusTracker.state`, and
 * check the saved WAV, its record row and the sync work it enqueues.
 */
package com.norsavia.sync

import android.app.Application
import android.media.AudioRecord
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.norsavia.data.AppDatabase
import com.norsavia.data.RecordEntity
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.network.SessionManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.vosk.Recognizer
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ContinuousRecordServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session get() = SessionManager.getInstance(app)
    private val apiaryId = "hf${System.nanoTime()}"
    /** Blocks the microphone hands out: each is filled with one byte, with the words heard in it. */
    private val mic = LinkedBlockingQueue<Pair<Byte, String?>>()
    @Volatile private var record: AudioRecord? = null
    /**
     * Size of the last block the service asked for; the expected WAV sizes are computed in
     * multiples of it.
     */
    @Volatile private var block = 0
    /** Set below 0, every read answers that error code, as a dead microphone does. */
    @Volatile private var readError = 0
    /**
     * Built from the intent the hands-free switch started.
     */
    private lateinit var service: ServiceController<ContinuousRecordService>
    /**
     * Guards `destroy()` so a test that stops the service itself is not destroyed a second time in
     * `tearDown`.
     */
    private var stopped = false

    @Before
    fun setUp() {
        StubServer.shared
        resetWorkManager(app)
        session.saveApiaryId(apiaryId)
        // Called for each AudioRecord the service creates; the returned source answers every read.
        ShadowAudioRecord.setSourceProvider { rec ->
            record = rec
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    if (readError < 0) return readError
                    // An empty queue after 20 ms returns 0 bytes read, so the service's loop keeps
                    // polling instead of blocking.
                    val (sample, words) = mic.poll(20, TimeUnit.MILLISECONDS) ?: return 0
                    block = size
                    // Words are handed over before the block is returned, so recognition lines up
                    // with the block that carries them.
                    words?.let { Recognizer.hear(it) }
                    // The whole requested range gets one byte value, so every byte of a block
                    // identifies which `feed` produced it.
                    data.fill(sample, offset, offset + size)
                    return size
                }
            }
        }
        // Started as the voice hub's hands-free switch starts it.
        session.setHandsFreeMode(true)
        val started = shadowOf(app).nextStartedService
        assertEquals(ContinuousRecordService::class.java.name, started.component!!.className)
        // `startCommand(0, 1)` delivers the started intent as the first start request.
        service = Robolectric.buildService(ContinuousRecordService::class.java, started).create().startCommand(0, 1)
        // Tests may only feed blocks once the service is listening and has opened its AudioRecord.
        until { VoskStatusTracker.state.value == VoskState.LISTENING && record != null }
    }

    private fun stop() {
        if (!stopped) service.destroy()
        stopped = true
    }

    @After
    fun tearDown() {
        stop()
        Thread.sleep(100) // the audio loop ends after its current read
        // Removes the source provider so a later test's AudioRecord cannot read from this test's
        // queue.
        ShadowAudioRecord.clearSource()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /**
     * Polls every 20 ms, idling the main looper each time, and fails with "timed out" after 10 s.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Words go only on the first block, e.g. `feed(0x22, 3, "x")` queues (0x22, "x"), (0x22,
     * null), (0x22, null).
     */
    private fun feed(sample: Int, blocks: Int = 1, words: String? = null) =
        repeat(blocks) { mic.add(sample.toByte() to if (it == 0) words else null) }

    private fun savedRecord(): RecordEntity {
        var saved: List<RecordEntity> = emptyList()
        // Waits for at least one row; `single()` then also asserts no second recording was saved.
        until { saved = runBlocking { AppDatabase.getInstance(app).recordDao().getRecordsByApiaryOnce(apiaryId) }; saved.isNotEmpty() }
        return saved.single()
    }

    @Test
    fun triggerWordsRecordSpeechWithPreRollAndSync() {
        feed(0x11, 3)
        feed(0x11, words = "старт")
        feed(0x22, 2)
        feed(0x22, words = "стоп")

        val saved = savedRecord()
        assertEquals("старт", saved.triggerCommand)
        val wav = File(saved.filePath).readBytes()
        // Header, 3 s of pre-roll (ending with the speech before and with the trigger word), the trigger block, the speech.
        assertEquals(44 + 96000 + 3 * block, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // Bytes 40 to 43 hold the data size little-endian, e.g. 0x2C, 0x01, 0, 0 gives 300, and
        // must equal everything after the 44-byte header.
        assertEquals(wav.size - 44, (40..43).sumOf { (wav[it].toInt() and 0xff) shl (8 * (it - 40)) })
        assertTrue(wav.copyOfRange(44 + 96000 - 4 * block, 44 + 96000 + block).all { it == 0x11.toByte() })
        // Of the three 0x22 blocks fed, only the last two blocks of the file are 0x22, so the
        // block carrying the stop word is not in the recording.
        assertTrue(wav.copyOfRange(wav.size - 2 * block, wav.size).all { it == 0x22.toByte() })
        // Saving a recording enqueues the immediate sync.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("immediate_audio_sync").get().isNotEmpty())
    }

    @Test
    fun silencePastLimitStopsRecording() {
        feed(0x11, words = "старт")
        until { VoskStatusTracker.state.value == VoskState.RECORDING }
        // Enough zero blocks to pass 30 s of audio, e.g. block 3200 gives 960000 / 3200 + 2 = 302
        // blocks.
        feed(0, 16000 * 2 * 30 / block + 2)

        val saved = savedRecord()
        assertEquals(VoskState.LISTENING, VoskStatusTracker.state.value)
        // The recorded part after header and pre-roll exceeds 960000 bytes, 30 s at 32000 bytes a
        // second.
        assertTrue(File(saved.filePath).length() - 44 - 96000 > 16000 * 2 * 30)
    }

    @Test
    fun startAndStopInOneUtteranceRecordOnce() {
        feed(0x11, words = "старт стоп")
        feed(0x22, 3)
        // Waits until every block has been read, so a second recording, if one started, would
        // already exist.
        until { mic.isEmpty() }

        assertEquals("старт", savedRecord().triggerCommand)
        assertEquals(VoskState.LISTENING, VoskStatusTracker.state.value)
    }

    @Test
    fun recordingOpenWhenServiceIsDestroyedIsSaved() {
        feed(0x11, words = "старт")
        feed(0x22, 2)
        until { VoskStatusTracker.state.value == VoskState.RECORDING && mic.isEmpty() }
        stop()

        val wav = File(savedRecord().filePath).readBytes()
        // Destroying the service mid-recording still leaves a header whose data size matches the
        // file.
        assertEquals(wav.size - 44, (40..43).sumOf { (wav[it].toInt() and 0xff) shl (8 * (it - 40)) })
    }

    @Test
    fun deadMicrophoneSavesTheRecordingAndStopsTheService() {
        feed(0x11, words = "старт")
        until { VoskStatusTracker.state.value == VoskState.RECORDING && mic.isEmpty() }
        // `ERROR_DEAD_OBJECT` is negative, so every read from here on returns it.
        readError = AudioRecord.ERROR_DEAD_OBJECT

        assertEquals("RIFF", String(File(savedRecord().filePath).readBytes(), 0, 4))
        until { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(VoskState.IDLE, VoskStatusTracker.state.value)
    }

    @Test
    fun stoppingServiceReleasesMicrophone() {
        session.setHandsFreeMode(false)
        // Turning hands-free off asks for the service to be stopped.
        assertEquals(ContinuousRecordService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric does not destroy the service on its own, so the stop request is completed
        // here.
        stop()

        until { VoskStatusTracker.state.value == VoskState.IDLE }
        // The AudioRecord is released and no longer recording once the service is down.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record!!.state)
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record!!.recordingState)
    }
}
