/*
 * Runs the offline repository, SyncWorker, pending deletions and CrashHandler against StubServer,
 * with a freshly registered account per test. Each test seeds the local Room database and the
 * server through the same `NetworkClient.api`, then drives the production path and checks both
 * sides. `signIn` must run before anything touches `api` or `repo`, since it initialises
 * `NetworkClient` and stores the token they use. `resetDatabase` clears the local state after each
 * test, while server rows stay and are kept apart by the nanoTime-based `apiaryId`.
 */
package com.norsavia.sync

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norsavia.data.ApiaryEntity
import com.norsavia.data.AppDatabase
import com.norsavia.data.HiveEntity
import com.norsavia.data.InspectionEntity
import com.norsavia.data.QueenEntity
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.SyncStatus
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.repository.OfflineRepository
import com.norsavia.telemetry.CrashHandler
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Repository, sync worker and crash reports against the replacement server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters rather than fields, so each use calls `getInstance` or `NetworkClient.api` again
     * instead of holding one object across the test.
     */
    private val session get() = SessionManager.getInstance(app)
    private val db get() = AppDatabase.getInstance(app)
    private val api get() = NetworkClient.api
    /**
     * Unique per test instance, so apiaries, hives and queens left on the shared server by earlier
     * tests never match this test's ids.
     */
    private val apiaryId = "a${System.nanoTime()}"
    /**
     * Kept after sign-in so a test that clears the session can save it back before running the
     * worker.
     */
    private lateinit var token: String

    /**
     * A new repository is built on each access from the current DAOs and `api`, so no repository
     * state carries over between calls.
     */
    private val repo
        get() = OfflineRepository(
            db.apiaryDao(), db.hiveDao(), db.recordDao(), db.inspectionDao(), db.queenDao(),
            db.taskDao(), db.reorgDao(), db.queenBatchDao(), api
        )

    /**
     * Touching `StubServer.shared` first initialises the shared server object before
     * `NetworkClient.init(app)` sets up the client.
     */
    @Before
    fun signIn() = runBlocking {
        StubServer.shared
        NetworkClient.init(app)
        // A unique e-mail per run avoids a clash with accounts registered earlier; the `!!`s fail
        // setup if the server returns no body or token.
        token = api.register(AuthRequest("u${System.nanoTime()}@example.com", "secret")).body()!!.token!!
        session.saveToken(token)
    }

    @After
    fun close() = resetDatabase()

    /**
     * Builds a local hive row whose id joins apiary and number, e.g. apiary "a42" and number 2
     * give "a42_2"; `modified` is the local edit time that `syncDataOnce` weighs against server
     * rows.
     */
    private fun hive(number: Int, status: String, modified: Long) =
        HiveEntity("${apiaryId}_$number", apiaryId, number, status = status, lastInspectionDate = "", locallyModifiedAt = modified)

    /** Runs SyncWorker as the view model enqueues it and waits until it ends. */
    private fun runSyncWorker(): WorkInfo.State {
        // Reset first so work left from a previous test cannot share the unique name or finish in
        // its place.
        resetWorkManager(app)
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        val wm = WorkManager.getInstance(app)
        // Same unique name and REPLACE policy as the enqueue being mimicked, so this request
        // supersedes any queued run.
        wm.enqueueUniqueWork("audio_sync_work", ExistingWorkPolicy.REPLACE, request)
        // After 20 s the loop gives up and returns the state it last saw, so a stuck worker fails
        // the caller's SUCCEEDED assertion instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling the main looper lets main-thread callbacks that WorkManager posts run between
            // polls.
            shadowOf(Looper.getMainLooper()).idle()
            val state = wm.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished || System.currentTimeMillis() > end) return state
            Thread.sleep(50)
        }
    }

    @Test
    fun savedRecordIsUploadedBySyncWorker() {
        runBlocking {
            db.apiaryDao().insert(ApiaryEntity(apiaryId, "Пасека"))
            // 256 zero bytes are enough to be a file to upload; the content is never inspected.
            val audio = File(app.filesDir, "voice.m4a").apply { writeBytes(ByteArray(256)) }
            repo.saveVoiceRecord(apiaryId, audio.path, RecordMode.INSPECTION, "2026-05-01T10:00:00Z")
        }

        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWorker())
        // `single()` also checks that saving and syncing produced exactly one record row.
        val record = runBlocking { db.recordDao().getRecordsByApiaryOnce(apiaryId) }.single()
        assertEquals(SyncStatus.SYNCED, record.syncStatus)
        assertEquals("PROCESSING", record.processingStatus)
        // The server must know the record under the id the worker stored locally.
        assertTrue(runBlocking { api.getRecordStatus(record.serverRecordId!!) }.isSuccessful)
    }

    @Test
    fun orphanedAudioWithNoApiaryLeavesTheWorkerSucceeding() {
        // A record needs an existing apiary row (foreign key); the file waits for a later cycle.
        File(app.cacheDir, "recordings").apply { mkdirs() }.resolve("apiary_voice_20260501_100000.wav").writeBytes(ByteArray(64))

        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWorker())
        // No record row was created for the orphaned file, so nothing is pending for the next
        // cycle to retry.
        assertTrue(runBlocking { db.recordDao().getPendingRecordsSync() }.isEmpty())
    }

    @Test
    fun syncDataOnceMergesServerRowsAndKeepsRecentLocalEdits() = runBlocking {
        api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        // Three CREATE_HIVE commands make hives 1, 2 and 3, all GREEN on the server.
        val create = (1..3).map { mapOf("action" to "CREATE_HIVE", "hiveNumber" to it, "status" to "GREEN") }
        assertTrue(api.executeMasterCommands(MasterExecuteRequest(apiaryId, create, null)).isSuccessful)
        val now = System.currentTimeMillis()
        // A local apiary the server does not list; the merge must remove it (checked below).
        db.apiaryDao().insert(ApiaryEntity("stale$apiaryId", "Удалена на сервере"))
        // Hive 1 was edited 10 s ago (inside the 45 s window), hive 2 a minute ago.
        db.hiveDao().insertHives(listOf(hive(1, "RED", now - 10_000), hive(2, "RED", now - 60_000)))
        // The server's queens carry no notes: the local ones stay.
        api.updateQueen(apiaryId, "q1", mapOf("status" to "LAYING", "hiveNumber" to 3))
        db.queenDao().upsertQueen(QueenEntity("q1", apiaryId, null, "LAYING", "", "", 2025, "", "{}", notes = "Спокойная"))

        // Pulls apiaries, hives and queens from the server and merges them into Room.
        repo.syncDataOnce(app, apiaryId)

        assertNull(db.apiaryDao().getApiaryByIdOnce("stale$apiaryId"))
        assertEquals("Пасека", db.apiaryDao().getApiaryByIdOnce(apiaryId)?.name)
        val status = db.hiveDao().getHivesForApiaryOnce(apiaryId).associate { it.hiveNumber to it.status }
        // Hive 1 keeps its recent local RED, hive 2's older RED edit gives way to the server's
        // GREEN, and hive 3 exists only on the server.
        assertEquals(mapOf(1 to "RED", 2 to "GREEN", 3 to "GREEN"), status)
        // The queen takes hive 3 from the server yet keeps the local notes the server row lacks.
        assertEquals(3 to "Спокойная", db.queenDao().getQueenByIdOnce("q1")!!.let { it.hiveNumber to it.notes })
    }

    @Test
    fun deletedApiaryCascadesLocallyAndWorkerRetriesTheTombstone() {
        // Inspections are matched by hive number, not apiary, so a number from 1000 to 100999
        // (nanoTime ending in 12345 gives 13345) keeps other tests' inspections out of the check
        // below.
        val hiveNumber = (System.nanoTime() % 100_000).toInt() + 1000
        runBlocking {
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
            db.apiaryDao().insert(ApiaryEntity(apiaryId, "Пасека"))
            db.hiveDao().insertHives(listOf(hive(hiveNumber, "GREEN", 0)))
            db.inspectionDao().insertInspections(listOf(InspectionEntity("i$apiaryId", hiveNumber, "2026-05-01", "", "{}", "[]", "[]", "[]")))
            db.queenDao().upsertQueen(QueenEntity("q$apiaryId", apiaryId, null, "LAYING", "", "", 2025, "", "{}", hiveNumber))
            db.recordDao().insert(RecordEntity("r$apiaryId", apiaryId, "", "1", SyncStatus.SYNCED))

            // Signed out, the server refuses the DELETE: local rows go, the tombstone stays.
            session.clearSession()
            // `false` reports that the server refused; the local cascade still happens.
            assertFalse(repo.deleteApiary(app, apiaryId))
            assertNull(db.apiaryDao().getApiaryByIdOnce(apiaryId))
            assertTrue(db.hiveDao().getHivesForApiaryOnce(apiaryId).isEmpty())
            assertTrue(db.inspectionDao().getAllInspectionsOnce().none { it.hiveNumber == hiveNumber })
            assertTrue(db.queenDao().getQueensForApiaryOnce(apiaryId).isEmpty())
            assertTrue(db.recordDao().getRecordsByApiaryOnce(apiaryId).isEmpty())
            // Exactly one tombstone, for this apiary, is queued for the worker to retry.
            assertEquals(listOf(apiaryId), PendingDeletionManager.getDeletions(app).map { it.entityId })
            // Restores the token so the worker's retry of the DELETE is accepted.
            session.saveToken(token)
        }

        assertEquals(WorkInfo.State.SUCCEEDED, runSyncWorker())
        // The worker clears the tombstone once the server has deleted the apiary.
        assertTrue(PendingDeletionManager.getDeletions(app).isEmpty())
        assertTrue(runBlocking { api.getApiaries() }.body()!!.data.none { it.id == apiaryId })
    }

    @Test
    fun crashSavedByCrashHandlerIsSentOnNextStart() {
        // Saved so the JVM-wide handler is put back even if an assertion fails.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> } // stands for the system's handler
            // `init` replaces the default handler with one that writes `unsent_crash.json`.
            CrashHandler.init(app)
            // Calling the installed handler directly records a crash without actually throwing on
            // the test thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val saved = File(app.filesDir, "unsent_crash.json")
            assertTrue(saved.readText().contains("boom"))

            CrashHandler.init(app) // the next start sends it; the file goes once the server accepts it
            // Sending happens asynchronously, so the file is polled for up to 10 s.
            val end = System.currentTimeMillis() + 10_000
            while (saved.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertFalse(saved.exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
