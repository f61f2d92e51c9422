package com.norsavia.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
    }

    @After
    fun close() = resetDatabase()

    private fun hive(id: String, number: Int, status: String = "GREEN", apiary: String = "a1", modified: Long = 0) =
        HiveEntity(id, apiary, number, status = status, lastInspectionDate = "", locallyModifiedAt = modified)

    private fun record(id: String, apiary: String, sync: SyncStatus, processing: String?, ts: String) =
        RecordEntity(id, apiary, "/tmp/$id.m4a", ts, sync, RecordMode.INSPECTION, processingStatus = processing)

    private fun inspection(id: String, hive: Int, date: String, observations: String = "{}") =
        InspectionEntity(id, hive, date, "t", observations, "[]", "[]", "[]")

    @Test
    fun apiaryWithHivesRecordsAndInspectionsReadsBack() = runBlocking {
        db.apiaryDao().insert(ApiaryEntity("a1", "Главная"))
        db.hiveDao().insertHives(listOf(hive("h2", 2), hive("h1", 1), hive("h3", 3, status = "MERGED")))
        db.recordDao().insert(record("r1", "a1", SyncStatus.SYNCING, null, "2026-01-01T10:00:00"))
        db.inspectionDao().insertInspections(listOf(inspection("i1", 1, "2026-01-02")))

        assertEquals(listOf("Главная"), db.apiaryDao().getAllApiaries().first().map { it.name })
        // MERGED hives are left out of the apiary's list, the rest come by number.
        assertEquals(listOf(1, 2), db.hiveDao().getHivesForApiary("a1").first().map { it.hiveNumber })
        assertEquals(listOf("r1"), db.recordDao().getRecordsByApiary("a1").first().map { it.id })
        assertEquals("i1", db.inspectionDao().getLatestInspectionForHive(1).first()?.id)
    }

    @Test
    fun activeQueueHoldsOnlyUnfinishedRecordsOfTheApiary() = runBlocking {
        db.apiaryDao().insert(ApiaryEntity("a1", "A"))
        db.apiaryDao().insert(ApiaryEntity("a2", "B"))
        db.recordDao().insert(record("syncing", "a1", SyncStatus.SYNCING, null, "1"))
        db.recordDao().insert(record("confirm", "a1", SyncStatus.SYNCED, "NEEDS_CONFIRMATION", "2"))
        db.recordDao().insert(record("done", "a1", SyncStatus.SYNCED, "DONE", "3"))
        db.recordDao().insert(record("other", "a2", SyncStatus.SYNCING, "PROCESSING", "4"))

        assertEquals(listOf("confirm", "syncing"), db.recordDao().getActiveRecordsCombined("a1").first().map { it.id })
        // The upload queue is every SYNCING record not yet DONE or CANCELLED, oldest first.
        assertEquals(listOf("syncing", "other"), db.recordDao().getPendingRecordsSync().map { it.id })
    }

    @Test
    fun staleHiveDeletionKeepsLocallyModifiedRows() = runBlocking {
        db.hiveDao().insertHives(listOf(hive("keep", 1), hive("stale", 2), hive("edited", 3, modified = 99),
            hive("elsewhere", 4, apiary = "a2")))
        db.hiveDao().deleteStaleHives("a1", listOf("keep"))
        assertEquals(setOf("keep", "edited", "elsewhere"),
            (db.hiveDao().getHivesForApiaryOnce("a1") + db.hiveDao().getHivesForApiaryOnce("a2")).map { it.id }.toSet())
    }

    @Test
    fun statusUpdatesByNumberStayInTheirApiary() = runBlocking {
        db.hiveDao().insertHives(listOf(hive("own", 3), hive("elsewhere", 3, apiary = "a2")))
        db.hiveDao().updateQueenStatus("a1", 3, "MISSING", 5)
        db.hiveDao().updateHiveQueenStatus("a1", 3, "RED", "MISSING", 6)
        assertEquals(listOf("a1 RED MISSING 6", "a2 GREEN null 0"), listOf("a1", "a2").map { a ->
            db.hiveDao().getHivesForApiaryOnce(a).single().let { "$a ${it.status} ${it.queenStatus} ${it.locallyModifiedAt}" } })
    }

    @Test
    fun inspectionsOfAHiveIncludeSharedAndTargetedRows() = runBlocking {
        db.inspectionDao().insertInspections(listOf(
            inspection("own", 5, "2026-01-01"),
            inspection("all", 0, "2026-01-02"),
            inspection("targeted", -1, "2026-01-03", """{"targetHives":[2,5,7]}"""),
            inspection("spaced", -1, "2026-01-04", """{"targetHives":[ 5 ]}"""),
            inspection("prefix", -1, "2026-01-05", """{"targetHives":[15,25]}"""),
            inspection("otherHive", 6, "2026-01-06")
        ))
        assertEquals(listOf("spaced", "targeted", "all", "own"),
            db.inspectionDao().getAllInspectionsForHive(5).first().map { it.id })
    }
}

/** Closes the single database instance and forgets it, so the next test opens a fresh one. */
fun resetDatabase() {
    val field = AppDatabase.Companion::class.java.declaringClass.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Forgets WorkManager's instance and starts a new one on its own thread (Room refuses the main thread). */
fun resetWorkManager(app: android.content.Context) {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder()
        .setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build())
}

/** A data-file part (outcomes, planner) of the shared stubs server, for a test to fill. */
fun stubData(part: String) =
    stubs.StubServer::class.java.getDeclaredField(part).apply { isAccessible = true }.get(stubs.StubServer.shared) as com.google.gson.JsonObject
