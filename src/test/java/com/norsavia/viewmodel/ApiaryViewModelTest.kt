package com.norsavia.viewmodel

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonParser
import com.norsavia.ApiaryApplication
import com.norsavia.data.RecordEntity
import com.norsavia.data.RecordMode
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.SyncStatus
import com.norsavia.data.resetDatabase
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.presentation.queens.QueensViewModel
import com.norsavia.presentation.queens.QueensViewModelFactory
import com.norsavia.ui.AudioRecorder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StubServer

/** A plain activity that hands out Hilt view models the way the app's Hilt activity does. */
class HiltHostActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    private val components by lazy { ActivityComponentManager(this) }
    override fun componentManager() = components
    override fun generatedComponent(): Any = components.generatedComponent()
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = HiltViewModelFactory.createInternal(this, super.defaultViewModelProviderFactory)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class)
class ApiaryViewModelTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api get() = NetworkClient.api
    private val apiaryId = "a${System.nanoTime()}"
    private lateinit var host: ActivityController<HiltHostActivity>
    private lateinit var vm: ApiaryViewModel
    private val db get() = vm.db

    @Before
    fun setUp() {
        for (f in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        val session = SessionManager.getInstance(app)
        session.clearSession()
        runBlocking {
            session.saveToken(api.register(AuthRequest("vm${System.nanoTime()}@example.com", "secret")).body()!!.token!!)
            // Each test starts from a store holding only its own apiary.
            api.getApiaries().body()!!.data.forEach { api.deleteApiary(it.id) }
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        }
        session.saveApiaryId(apiaryId)
        host = Robolectric.buildActivity(HiltHostActivity::class.java).setup()
        vm = ViewModelProvider(host.get())[ApiaryViewModel::class.java]
        until("apiary row") { db.apiaryDao().getApiaryByIdOnce(apiaryId) }
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /** Runs the main looper (and its clock) until [read] gives a value. */
    private fun <T : Any> until(what: String, read: suspend () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            runBlocking { read() }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    private fun watch(flow: Flow<*>) = vm.viewModelScope.launch { flow.collect { } }

    private fun master(vararg commands: Map<String, Any?>) = runBlocking {
        api.executeMasterCommands(MasterExecuteRequest(apiaryId, commands.toList(), null))
        vm.offlineRepository.syncDataOnce(app, apiaryId)
    }

    private fun record(id: String, answer: String) = runBlocking {
        db.recordDao().insert(RecordEntity(id, apiaryId, "", Instant.now().toString(), SyncStatus.SYNCED,
            RecordMode.MASTER, serverRecordId = "s-$id", processingStatus = "NEEDS_CONFIRMATION", answer = answer))
    }

    @Test
    fun apiariesAreCreatedSwitchedAndDeletedButNeverTheLast() {
        watch(vm.allApiaries)
        until("apiary list") { vm.allApiaries.value.takeIf { it.map { a -> a.id } == listOf(apiaryId) } }
        var deleted = false
        vm.deleteApiary(apiaryId) { deleted = true }

        vm.createNewApiary("Вторая")
        val created = until("new apiary selected") { vm.apiaryIdFlow.value.takeIf { it != apiaryId } }
        until("local row") { db.apiaryDao().getApiaryByIdOnce(created) }
        until("server row") { api.getApiaries().body()!!.data.find { it.id == created } }
        until("both listed") { vm.allApiaries.value.takeIf { it.size == 2 } }

        // The only apiary was kept: it is still here to switch back to.
        assertFalse(deleted)
        vm.switchToNextApiary()
        assertEquals(apiaryId, vm.apiaryIdFlow.value)
        assertEquals(apiaryId, SessionManager.getInstance(app).getApiaryId())

        vm.deleteApiary(created) { deleted = true }
        until("deleted") { deleted.takeIf { it } }
        until("server row gone") { api.getApiaries().body()!!.data.takeIf { l -> l.none { it.id == created } } }
        // A sync that read the list just before the delete may bring the row back until the next one.
        until("local row gone") { db.apiaryDao().getApiaryByIdOnce(created)?.let { null } ?: true }
    }

    @Test
    fun voiceRecordIsQueuedUploadedAndLeavesTheQueueOnceDone() {
        watch(vm.activeRecordsQueue)
        vm.toggleRecording()
        // Robolectric's recorder writes no file: the test stands in for the microphone.
        val recorder = ApiaryViewModel::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(vm)
        val path = AudioRecorder::class.java.getDeclaredField("currentFilePath").apply { isAccessible = true }.get(recorder) as String
        File(path).writeBytes(ByteArray(256) { it.toByte() })
        vm.toggleRecording()

        val queued = until("record queued") { vm.activeRecordsQueue.value.find { it.filePath == path } }
        assertEquals(RecordMode.MASTER, queued.mode)
        val serverId = until("uploaded") { db.recordDao().getRecordByIdSync(queued.id)?.serverRecordId }
        assertNotNull(runBlocking { api.getRecordStatus(serverId).body()?.data })
        until("done") { db.recordDao().getRecordByIdSync(queued.id)?.takeIf { it.processingStatus == "DONE" } }
        until("left the queue") { vm.activeRecordsQueue.value.takeIf { q -> q.none { it.id == queued.id } } }
    }

    @Test
    fun masterCommandsAreConfirmedAndAConflictIsShownThenForced() {
        val answer = """{"advice": "Создать улей", "commands": [{"action": "CREATE_HIVE", "hiveNumber": 5}]}"""
        record("r1", answer)
        val conf = until("confirmation") { vm.pendingConfirmation.value?.takeIf { it.id == "r1" } }
        assertEquals("Создать улей", conf.advice)
        vm.onConfirmMasterCommands(conf)
        until("r1 done") { db.recordDao().getRecordByIdSync("r1")?.takeIf { it.processingStatus == "DONE" } }
        assertTrue(runBlocking { api.getHives(apiaryId).body()!!.data.any { it.hiveNumber == 5 } })

        // The same hive again: the server refuses to overwrite it without force.
        record("r2", answer)
        vm.onConfirmMasterCommands(until("second confirmation") { vm.pendingConfirmation.value?.takeIf { it.id == "r2" } })
        val conflict = until("conflict") { vm.pendingConflict.value }
        assertEquals("r2", conflict.recordId)
        assertTrue(conflict.message.contains("5"))
        vm.onConfirmConflict(conflict)
        until("r2 done") { db.recordDao().getRecordByIdSync("r2")?.takeIf { it.processingStatus == "DONE" } }
    }

    @Test
    fun inspectionTasksAreToggledMarkedDoneThenTheInspectionIsUpdatedAndDeleted() {
        val tasks = """[{"text": "Кормить", "completed": false}, {"text": "Осмотр", "completed": false}]"""
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 2),
            mapOf("action" to "CREATE_INSPECTION", "hiveNumber" to 2, "transcript" to "старый", "plannedTasks" to JsonParser.parseString(tasks)))
        val id = until("inspection synced") { db.inspectionDao().getAllInspectionsOnce().find { it.hiveNumber == 2 }?.id }
        fun done() = JsonParser.parseString(runBlocking { db.inspectionDao().getInspectionByIdOnce(id)!! }.plannedTasks)
            .asJsonArray.map { it.asJsonObject.get("completed").asBoolean }
        fun server() = runBlocking { api.getInspections(apiaryId).body()!!.data.find { it.id == id } }

        vm.toggleTaskCompletion(id, "кормить")
        until("toggled") { done().takeIf { it == listOf(true, false) } }
        until("server toggled") { server()?.plannedTasks?.toString()?.takeIf { "true" in it } }
        vm.markAllTasksCompleted(id, listOf("Кормить", "Осмотр"))
        until("all done") { done().takeIf { it == listOf(true, true) } }

        vm.updateInspection(id, 7, "новый")
        until("server updated") { server()?.takeIf { it.hiveNumber == 7 && it.transcription == "новый" } }
        assertEquals("новый", runBlocking { db.inspectionDao().getInspectionByIdOnce(id)!!.transcription })

        var deleted = false
        vm.deleteInspection(id) { deleted = true }
        until("deleted") { deleted.takeIf { it } }
        assertEquals(null, runBlocking { db.inspectionDao().getInspectionByIdOnce(id) })
        assertEquals(null, server())
    }

    @Test
    fun reorganisationSplitIsAppliedLocallyAndOnTheServer() {
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 1))
        runBlocking {
            db.reorgDao().insertOperation(ReorgOperationEntity("op1", apiaryId, "SPLIT", listOf("1"), listOf("1", "4"), createdAt = Instant.now().toString()))
        }
        vm.applyReorgStep("op1")
        until("server hive 4") { runBlocking { api.getHives(apiaryId).body()!!.data.find { it.hiveNumber == 4 } } }
        assertNotNull(runBlocking { db.hiveDao().getHivesForApiaryOnce(apiaryId).find { it.hiveNumber == 4 } })
        assertEquals(null, runBlocking { db.reorgDao().getOperationById("op1") })
        assertTrue(runBlocking { api.getInspections(apiaryId).body()!!.data.any { it.hiveNumber == 1 && it.transcription!!.contains("№4") } })
    }

    @Test
    fun queenIsAttachedToAHive() {
        runBlocking { api.updateQueen(apiaryId, "q1", mapOf("status" to "BANKED", "breed" to "Карника", "year" to 2025)) }
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 3))
        val queens = ViewModelProvider(host.get(), QueensViewModelFactory(db.queenDao(), db.hiveDao(), db.inspectionDao(),
            vm.offlineRepository, SessionManager.getInstance(app)))[QueensViewModel::class.java]

        queens.attachQueenToHive("q1", 3)
        until("attached") { queens.uiState.value.takeIf { it.isSuccess } }
        val queen = runBlocking { db.queenDao().getQueenByIdOnce("q1")!! }
        assertEquals("LAYING" to 3, queen.status to queen.hiveNumber)
        assertEquals("LAYING", runBlocking { db.hiveDao().getHivesForApiaryOnce(apiaryId).single { it.hiveNumber == 3 }.queenStatus })
        until("server queen") { runBlocking { api.getQueens(apiaryId).body()!!.data.find { it.id == "q1" && it.status == "LAYING" && it.hiveNumber == 3 } } }
    }
}
