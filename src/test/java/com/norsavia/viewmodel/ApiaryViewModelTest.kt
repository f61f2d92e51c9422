/*
 * Runs ApiaryViewModel under Robolectric against the shared StubServer, and checks that apiaries,
 * voice records, master commands, inspection tasks, reorganisation steps and queen moves reach
 * both the local database and the server. setUp registers a fresh user, deletes every apiary on
 * the server and creates one with a nanoTime-based id. It then gets the view model through
 * HiltHostActivity, so Hilt builds it. Syncs and uploads run in the background, so assertions go
 * through until, which re-reads a value while it advances the main looper. watch keeps a flow
 * collected in the view model's scope. tearDown destroys the activity, cancels all WorkManager
 * work and calls resetDatabase.
 */
package com.norsavia.viewmodel

import com.norsavia.data.resetWorkManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.gson.JsonParser
import com.norsavia.ApiaryApplication
import com.norsavia.data.*
import com.norsavia.network.*
import com.norsavia.presentation.queens.QueensViewModel
import com.norsavia.presentation.queens.QueensViewModelFactory
import com.norsavia.ui.AudioRecorder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** A plain activity that hands out Hilt view models the way the app's Hilt activity does. */
class HiltHostActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    /**
     * Built on first use and then kept, so componentManager and generatedComponent hand Hilt the
     * same manager for the activity's whole life.
     */
    private val components by lazy { ActivityComponentManager(this) }
    override fun componentManager() = components
    override fun generatedComponent(): Any = components.generatedComponent()
    /**
     * ViewModelProvider(activity) reads this factory, so view models asked for through the
     * activity come from Hilt's factory, which wraps the plain factory from super.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = HiltViewModelFactory.createInternal(this, super.defaultViewModelProviderFactory)
}

/**
 * The application is ApiaryApplication, so the cast in app holds and Robolectric runs that class's
 * onCreate before each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class)
class ApiaryViewModelTest {
    companion object {
        /**
         * Reading shared starts the one test server for the JVM and points both base-URL
         * properties at it before any test here sends a request.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    private val app = ApplicationProvider.getApplicationContext<ApiaryApplication>()
    /**
     * A getter, so each use reads NetworkClient.api again instead of keeping the value from when
     * the test instance was built.
     */
    private val api get() = NetworkClient.api
    /**
     * JUnit builds a new instance for each test, so every test gets its own id, an a followed by
     * the nano time, and tests that share the one server never reuse an apiary.
     */
    private val apiaryId = "a${System.nanoTime()}"
    /**
     * Only the controller: setup() in setUp creates and resumes the activity, and tearDown pauses,
     * stops and destroys it.
     */
    private val host = Robolectric.buildActivity(HiltHostActivity::class.java)
    private lateinit var vm: ApiaryViewModel
    /**
     * Valid only after setUp has assigned vm; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private val db get() = vm.db

    @Before
    fun setUp() {
        resetWorkManager(app)
        val session = SessionManager.getInstance(app).apply { clearSession() }
        runBlocking {
            // A fresh email each time keeps register from meeting the stub's 409 for a known
            // email; the two !! make setUp throw if there is no body or no token.
            session.saveToken(api.register(AuthRequest("vm${System.nanoTime()}@example.com", "secret")).body()!!.token!!)
            // Each test starts from a store holding only its own apiary.
            api.getApiaries().body()!!.data.forEach { api.deleteApiary(it.id) }
            // The explicit id makes the server row, the session and the assertions name the same
            // apiary.
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        }
        session.saveApiaryId(apiaryId)
        // The session already holds the token and this apiary's id when the view model is built
        // here.
        vm = ViewModelProvider(host.setup().get())[ApiaryViewModel::class.java]
        // The first poll has merged the server's list (its name replaces the placeholder's), so its stale
        // pass cannot remove an apiary a test creates next.
        until { db.apiaryDao().getApiaryByIdOnce(apiaryId)?.takeIf { it.name == "Пасека" } }
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /** Runs the main looper (and its clock) until [read] gives a value. */
    private fun <T : Any> until(read: suspend () -> T?): T {
        // Thirty seconds of wall time; after that, check throws IllegalStateException with the
        // message timed out.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // The first non-null value that read gives ends the loop and is returned.
            runBlocking { read() }?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // Robolectric's main looper is paused, so posted work and delays run only when the
            // test idles it; each pass moves its clock on by 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // A real pause lets background threads, among them the stub server's, make progress
            // between reads.
            Thread.sleep(20)
        }
    }

    /**
     * The collector lives as long as the view model's scope, which ends when tearDown destroys the
     * activity and its view models are cleared.
     */
    private fun watch(flow: Flow<*>) = vm.viewModelScope.launch { flow.collect { } }
    private fun <T> io(block: suspend () -> T) = runBlocking { block() }
    private fun done(id: String) = until { db.recordDao().getRecordByIdSync(id)?.takeIf { it.processingStatus == "DONE" } }

    /**
     * Runs the commands straight on the server, then one sync copies the result into the local
     * database, so a test can set up hives and inspections without going through the view model.
     */
    private fun master(vararg commands: Map<String, Any?>) = io {
        api.executeMasterCommands(MasterExecuteRequest(apiaryId, commands.toList(), null))
        vm.offlineRepository.syncDataOnce(app, apiaryId)
    }

    @Test
    fun apiariesAreCreatedSwitchedAndDeletedButNeverTheLast() {
        watch(vm.allApiaries)
        // Waits until the local list holds exactly this test's apiary.
        until { vm.allApiaries.value.takeIf { it.map { a -> a.id } == listOf(apiaryId) } }
        var deleted = false
        // Tries to delete the only apiary; the flag records whether the success callback ever
        // runs.
        vm.deleteApiary(apiaryId) { deleted = true }
        // Let the refusal run on the main thread before a second apiary exists.
        shadowOf(Looper.getMainLooper()).idle()

        vm.createNewApiary("Вторая")
        // Creating an apiary switches the current id to it, so the new id is the first value that
        // differs from the original.
        val created = until { vm.apiaryIdFlow.value.takeIf { it != apiaryId } }
        until { api.getApiaries().body()!!.data.find { it.id == created } }
        until { vm.allApiaries.value.takeIf { it.size == 2 } }

        // The only apiary was kept: it is still here to switch back to.
        assertFalse(deleted)
        // With two apiaries, moving on from the new one lands on the original, and the session
        // stores it too.
        vm.switchToNextApiary()
        assertEquals(apiaryId, vm.apiaryIdFlow.value)
        assertEquals(apiaryId, SessionManager.getInstance(app).getApiaryId())

        // Now that two exist, the delete goes through and its callback sets the flag.
        vm.deleteApiary(created) { deleted = true }
        until { deleted.takeIf { it } }
        until { api.getApiaries().body()!!.data.takeIf { l -> l.none { it.id == created } } }
        // A sync that read the list just before the delete may bring the row back until the next one.
        until { db.apiaryDao().getApiaryByIdOnce(created)?.let { null } ?: true }
    }

    /** Records a voice note: Robolectric's recorder writes no file, so the test stands in for the microphone. */
    private fun recordVoiceNote(): String {
        // The first toggle starts recording and the second stops it; between them the file path is
        // read by reflection on the private fields audioRecorder and currentFilePath.
        vm.toggleRecording()
        val recorder = ApiaryViewModel::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(vm)
        val path = AudioRecorder::class.java.getDeclaredField("currentFilePath").apply { isAccessible = true }.get(recorder) as String
        // 256 bytes counting from 0 to 255 give the upload an audio file that is not empty.
        File(path).writeBytes(ByteArray(256) { it.toByte() })
        vm.toggleRecording()
        return path
    }

    @Test
    fun voiceRecordIsQueuedUploadedAndLeavesTheQueueOnceDone() {
        watch(vm.activeRecordsQueue)
        val path = recordVoiceNote()

        val queued = until { vm.activeRecordsQueue.value.find { it.filePath == path } }
        // No mode was set, so the record has the view model's starting mode.
        assertEquals(RecordMode.MASTER, queued.mode)
        // The local row gets a server id once the upload is accepted, and the server must then
        // know that id.
        val serverId = until { db.recordDao().getRecordByIdSync(queued.id)?.serverRecordId }
        assertNotNull(io { api.getRecordStatus(serverId).body()?.data })
        done(queued.id)
        until { vm.activeRecordsQueue.value.takeIf { q -> q.none { it.id == queued.id } } }
    }

    @Test
    fun questionRecordsAnswerEndsTheWaitAndIsShown() {
        // The stubs' data-file form: the next QUESTION record ends DONE with this answer.
        stubData("outcomes").add("QUESTION", JsonParser.parseString("""[{"transcript": "Когда кормить?", "answer": "В августе"}]"""))
        // QUESTION mode makes the next recording a question, so the view model waits for an
        // answer.
        vm.setMode(RecordMode.QUESTION)
        recordVoiceNote()
        assertTrue(vm.isWaitingForAnswer.value)
        // The stub turns the DONE QUESTION record's answer into the apiary's latest question with
        // status UNREAD.
        until { vm.latestAssistantQuestion.value?.takeIf { it.answer == "В августе" && it.status == "UNREAD" } }
        assertFalse(vm.isWaitingForAnswer.value)
    }

    @Test
    fun masterCommandsAreConfirmedAndAConflictIsShownThenForced() {
        // Inserts a local record that already stands at NEEDS_CONFIRMATION, with a server id and
        // an answer that holds advice and commands, then confirms what the view model offers for
        // it.
        fun confirm(id: String) {
            io { db.recordDao().insert(RecordEntity(id, apiaryId, "", Instant.now().toString(), SyncStatus.SYNCED, RecordMode.MASTER,
                "s-$id", "NEEDS_CONFIRMATION", answer = """{"advice": "Улей 5", "commands": [{"action": "CREATE_HIVE", "hiveNumber": 5}]}""")) }
            val conf = until { vm.pendingConfirmation.value?.takeIf { it.id == id } }
            assertEquals("Улей 5", conf.advice)
            vm.onConfirmMasterCommands(conf)
        }
        confirm("r1")
        done("r1")
        assertTrue(io { api.getHives(apiaryId).body()!!.data.any { it.hiveNumber == 5 } })

        // The same hive again: the server refuses to overwrite it without force.
        confirm("r2")
        val conflict = until { vm.pendingConflict.value }
        assertEquals("r2", conflict.recordId)
        // The stub's conflict message names the hive number, here 5.
        assertTrue(conflict.message.contains("5"))
        // Accepting the conflict must still bring r2 to DONE.
        vm.onConfirmConflict(conflict)
        done("r2")
    }

    @Test
    fun inspectionTasksAreToggledMarkedDoneThenTheInspectionIsUpdatedAndDeleted() {
        val tasks = JsonParser.parseString("""[{"text": "Кормить", "completed": false}, {"text": "Осмотр", "completed": false}]""")
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 2),
            mapOf("action" to "CREATE_INSPECTION", "hiveNumber" to 2, "transcript" to "старый", "plannedTasks" to tasks))
        val id = until { db.inspectionDao().getAllInspectionsOnce().find { it.hiveNumber == 2 }?.id }
        fun local() = io { db.inspectionDao().getInspectionByIdOnce(id) }
        // Parses the local plannedTasks text and returns the completed flags in task order, for
        // example [true, false] after the first toggle.
        fun completed() = JsonParser.parseString(local()!!.plannedTasks).asJsonArray.map { it.asJsonObject["completed"].asBoolean }
        fun server() = io { api.getInspections(apiaryId).body()!!.data.find { it.id == id } }

        // The lower-case text still matches the task Кормить, as the expected [true, false] shows.
        vm.toggleTaskCompletion(id, "кормить")
        until { completed().takeIf { it == listOf(true, false) } }
        until { server()?.plannedTasks?.toString()?.takeIf { "true" in it } }
        vm.markAllTasksCompleted(id, listOf("Кормить", "Осмотр"))
        until { completed().takeIf { it == listOf(true, true) } }
        // Its PATCH carries the old number and text: let it land before the edit's own.
        until { server()?.plannedTasks?.toString()?.takeIf { "false" !in it } }

        // Moves the inspection to hive 7 and replaces its transcription.
        vm.updateInspection(id, 7, "новый")
        until { server()?.takeIf { it.hiveNumber == 7 && it.transcription == "новый" } }
        assertEquals("новый", local()!!.transcription)

        var deleted = false
        vm.deleteInspection(id) { deleted = true }
        until { deleted.takeIf { it } }
        // By the time the callback has run, the server has already dropped the inspection.
        assertNull(server())
        // A polling sync that read the list before the delete may put the row back until its next run.
        until { true.takeIf { local() == null } }
    }

    @Test
    fun inspectionTimeWithoutAZoneIsKept() {
        val inspection = InspectionEntity("i1", 1, "2026-12-08T03:17:00", "t", "{}", "[]", "[]", "[]")
        // A timestamp with no zone or offset keeps its clock time, 03:17, and is not shifted by a
        // zone conversion.
        assertEquals("03:17", vm.toSafeUiModel(inspection).time)
    }

    @Test
    fun reorganisationMergeBanksEveryQueenButTheSurvivor() {
        // Puts two laying queens on the server, q1 in hive 1 and q3 in hive 3.
        io { listOf(1, 3).forEach { api.updateQueen(apiaryId, "q$it", mapOf("status" to "LAYING", "hiveNumber" to it, "breed" to "Карника", "year" to 2025)) } }
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 1), mapOf("action" to "CREATE_HIVE", "hiveNumber" to 3))
        // A MERGE of hives 1 and 3 into hive 1 that keeps hive 3's queen: the assertion expects q3
        // laying in hive 1 and q1 banked with no hive.
        io { db.reorgDao().insertOperation(ReorgOperationEntity("op2", apiaryId, "MERGE", listOf("1", "3"), listOf("1"), "3", createdAt = "")) }
        vm.applyReorgStep("op2")
        // The step counts as applied once its operation row is gone from the local store.
        until { true.takeIf { io { db.reorgDao().getOperationById("op2") } == null } }
        val queens = io { db.queenDao().getQueensForApiaryOnce(apiaryId) }.associate { it.id to (it.status to it.hiveNumber) }
        assertEquals(mapOf("q1" to ("BANKED" to null), "q3" to ("LAYING" to 1)), queens)
    }

    @Test
    fun reorganisationSplitIsAppliedLocallyAndOnTheServer() {
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 1))
        io { db.reorgDao().insertOperation(ReorgOperationEntity("op1", apiaryId, "SPLIT", listOf("1"), listOf("1", "4"), createdAt = "")) }
        vm.applyReorgStep("op1")
        until { io { api.getHives(apiaryId).body()!!.data.find { it.hiveNumber == 4 } } }
        assertNotNull(io { db.hiveDao().getHivesForApiaryOnce(apiaryId).find { it.hiveNumber == 4 } })
        assertNull(io { db.reorgDao().getOperationById("op1") })
        // The split also leaves an inspection on hive 1 whose transcription names hive №4.
        assertTrue(io { api.getInspections(apiaryId).body()!!.data.any { it.hiveNumber == 1 && "№4" in it.transcription!! } })
    }

    @Test
    fun queenIsAttachedToAHive() {
        io { api.updateQueen(apiaryId, "q1", mapOf("status" to "BANKED", "breed" to "Карника", "year" to 2025)) }
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 3))
        // Built through its own factory from the same DAOs, repository and session as vm, so both
        // view models work on one database.
        val queens = ViewModelProvider(host.get(), QueensViewModelFactory(db.queenDao(), db.hiveDao(), db.inspectionDao(),
            vm.offlineRepository, SessionManager.getInstance(app)))[QueensViewModel::class.java]

        queens.attachQueenToHive("q1", 3)
        until { queens.uiState.value.takeIf { it.isSuccess } }
        val queen = io { db.queenDao().getQueenByIdOnce("q1")!! }
        assertEquals("LAYING" to 3, queen.status to queen.hiveNumber)
        assertEquals("LAYING", io { db.hiveDao().getHivesForApiaryOnce(apiaryId).single { it.hiveNumber == 3 }.queenStatus })
        // The server's copy is polled, because it may catch up after the local state.
        until { io { api.getQueens(apiaryId).body()!!.data.find { it.id == "q1" && it.status == "LAYING" && it.hiveNumber == 3 } } }
    }
}
