/*
 * Drives the queens list, queen passport and breeder batch screens, along with QueensViewModel,
 * under Robolectric against the shared stub server. setUp registers a fresh account under a unique
 * apiary id and seeds two hives, two queens and one batch on the server. It then syncs them into
 * the local database and builds QueensViewModel in the shared ViewModelStore. Each test acts
 * through the UI or the view model, then uses waitFor to poll both the local DAOs and the server
 * until they agree. tearDown clears the store, cancels all work and resets the database, so no
 * test sees another's rows or jobs.
 */
package com.norsavia.presentation.queens

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.norsavia.ApiaryApplication
import com.norsavia.data.AppDatabase
import com.norsavia.data.HiveEntity
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.di.AppModule
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.repository.OfflineRepository
import com.norsavia.ui.AudioRecorder
import com.norsavia.viewmodel.ApiaryViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** The queens, queen passport and breeder batches screens against the stubs server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class)
class QueensScreensTest {
    companion object {
        /**
         * Reads StubServer.shared once before any test, so the shared instance is created before
         * NetworkClient.api is first called.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so NetworkClient.api is read again on each use rather than held by the instance.
     */
    private val api get() = NetworkClient.api
    /**
     * The nanoTime suffix makes the apiary id, and the e-mail registered from it, unique for each
     * test instance, so data left on the shared server by one test never meets another's.
     */
    private val apiaryId = "q${System.nanoTime()}"
    /**
     * Owns both view models, so store.clear() in tearDown clears them together.
     */
    private val store = ViewModelStore()
    private lateinit var db: AppDatabase
    private lateinit var repo: OfflineRepository
    // Made on first use: its start-up syncs would race the passport tests' own queen updates.
    private val parent by lazy {
        // Built in the same store as queens through an initializer factory, and put into breeder
        // mode before it is first returned.
        ViewModelProvider(store, viewModelFactory {
            initializer {
                ApiaryViewModel(app, db, api, repo, db.inspectionDao(), db.recordDao(), db.taskDao(), db.apiaryDao(),
                    AudioRecorder(app), AppModule.meteoApi())
            }
        })[ApiaryViewModel::class.java].apply { setBreederMode(true) }
    }
    private lateinit var queens: QueensViewModel

    /**
     * Builds one CREATE_HIVE master command for executeMasterCommands.
     */
    private fun hive(n: Int, queenStatus: String) = mapOf("action" to "CREATE_HIVE", "hiveNumber" to n, "queenStatus" to queenStatus)
    /**
     * Upserts a queen on the server with line "L" and year 2024, which the passport test expects
     * to become "Л-7" and 2025.
     */
    private suspend fun queen(id: String, status: String, hive: Int?, breed: String) =
        api.updateQueen(apiaryId, id, mapOf("status" to status, "hiveNumber" to hive, "breed" to breed, "line" to "L", "year" to 2024, "markColor" to "BLUE"))
    /**
     * The !! and first() throw if the body is missing or the queen is absent. Inside waitFor that
     * ends the test at once instead of retrying.
     */
    private suspend fun serverQueen(id: String) = api.getQueens(apiaryId).body()!!.data.first { it.id == id }
    private suspend fun serverBatches() = api.getQueenBatches(apiaryId).body()!!.data

    @Before
    fun setUp() {
        resetWorkManager(app)
        // Clears any session left by a previous test before the new account's token is saved.
        val session = SessionManager.getInstance(app).apply { clearSession() }
        db = AppDatabase.getInstance(app)
        repo = AppModule.offlineRepository(db.apiaryDao(), db.hiveDao(), db.recordDao(), db.inspectionDao(), db.queenDao(),
            db.taskDao(), db.reorgDao(), db.queenBatchDao(), api)
        runBlocking {
            session.saveToken(api.register(AuthRequest("$apiaryId@example.com", "secret")).body()!!.token!!)
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
            // Hive 1 gets a laying queen and hive 2 none, which the list's "Ульи без матки: №2"
            // line depends on.
            api.executeMasterCommands(MasterExecuteRequest(apiaryId, listOf(hive(1, "LAYING"), hive(2, "MISSING")), null))
            queen("q1", "LAYING", 1, "CARNICA")
            queen("q2", "VIRGIN", null, "BUCKFAST")
            api.createQueenBatch(apiaryId, QueenBatchEntity("b1", apiaryId, "Майская", 1, null, "GRAFTED", 20, 0, "2025-05-01", "STANDARD"))
            // Pulls the seeded server data into the local database before any view model reads it.
            repo.syncDataOnce(app, apiaryId)
        }
        // Saved only after the sync, and passed to the QueensViewModel factory on the next line.
        session.saveApiaryId(apiaryId)
        queens = ViewModelProvider(store, QueensViewModelFactory(db.queenDao(), db.hiveDao(), db.inspectionDao(), repo, session))[QueensViewModel::class.java]
    }

    @After
    fun tearDown() {
        store.clear()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /** Runs the main looper (and its clock) and Compose's frames until [done] holds. */
    private fun waitFor(what: String, done: suspend () -> Boolean) {
        // The deadline is wall-clock time, independent of the looper's fake clock.
        val end = System.currentTimeMillis() + 30_000
        while (!runBlocking { done() }) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Advances the main looper's clock by 200 ms so delayed messages run, then lets
            // Compose settle frames. The sleep gives background network and database threads real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * fetchSemanticsNodes does not assert, so a missing text yields false instead of throwing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun queensListRefreshesFromServerAndFilterNarrowsIt() {
        // q3 is added only on the server after setUp's sync, so it is absent from the list until
        // the pull-to-refresh fetches it.
        runBlocking { queen("q3", "QUEEN_CELL", null, "LOCAL") }
        var clicked: String? = null
        compose.setContent { QueensScreen(queens, { clicked = it }, parent, db.queenBatchDao(), repo) }
        waitFor("local queens") { shown("Карника") && shown("Бакфаст") }
        compose.onNodeWithText("Ульи без матки: №2").assertExists()
        compose.onNodeWithText("Местная", substring = true).assertDoesNotExist()

        // The pull starts the queens view model's refresh (its manual sync), which fetches the new queen.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        // The unique work name shows that the swipe enqueued the queens view model's manual sync.
        waitFor("refresh") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("manual_sync_queens").get().isNotEmpty() }
        waitFor("queen fetched") { db.queenDao().getQueenByIdOnce("q3") != null }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Местная", substring = true))

        // Selecting this filter chip leaves only q2, the VIRGIN queen, so Карника and Местная
        // disappear and tapping Бакфаст reports "q2" through the click callback.
        compose.onNode(hasText("Неплодная") and isSelectable()).performClick()
        waitFor("filter") { !shown("Карника") }
        compose.onNodeWithText("Местная", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Бакфаст", substring = true).performClick()
        assertEquals("q2", clicked)
    }

    @Test
    fun passportEditIsSavedLocallyAndOnServer() {
        compose.setContent { QueenPassportScreen("q1", queens, {}) }
        waitFor("passport") { shown("Карника") }
        compose.onNodeWithContentDescription("Редактировать").performClick()
        waitFor("edit mode") { compose.onAllNodes(hasSetTextAction() and hasText("Линия")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Линия")).performTextReplacement("Л-7")
        // One tap on "+" raises the year from the seeded 2024 to 2025.
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("СОХРАНИТЬ").performScrollTo().performClick()
        // Waits until both the local row and the server copy carry the new line and year.
        waitFor("saved") {
            db.queenDao().getQueenByIdOnce("q1")?.let { it.line == "Л-7" && it.year == 2025 } == true &&
                serverQueen("q1").let { it.line == "Л-7" && it.year == 2025 }
        }
    }

    @Test
    fun passportFollowsTheLastQueenAskedForAndSaysWhenSheIsMissing() {
        queens.loadQueenPassportData("q1")
        waitFor("q1") { queens.uiState.value.queen?.id == "q1" }
        queens.loadQueenPassportData("q2")
        waitFor("q2") { queens.uiState.value.queen?.id == "q2" }
        // Removing the first queen no longer reaches the second one's passport.
        runBlocking { db.queenDao().deleteQueenById("q1") }
        var polls = 0
        // The condition is checked before any pumping, so it first holds on the sixth check, after
        // five rounds of looper and Compose idling.
        waitFor("the passport's flows to settle") { ++polls > 5 }
        // The passport still shows q2 with no error, even though q1, which was asked for first,
        // was deleted.
        assertEquals("q2" to null, queens.uiState.value.let { it.queen?.id to it.errorMessage })

        // Asking for q1 again, now that its row is gone, must produce the not-found message.
        queens.loadQueenPassportData("q1")
        waitFor("not found") { queens.uiState.value.errorMessage == "Матрица не найдена" }
    }

    @Test
    fun bankingPlacingAndCullingChangeStatusAndHive() {
        // Another apiary's hives of the same numbers are left as they are.
        val elsewhere = setOf(HiveEntity("x_1", "x", 1, status = "GREEN", lastInspectionDate = "", queenStatus = "LAYING"),
            HiveEntity("x_2", "x", 2, status = "RED", lastInspectionDate = "", queenStatus = "MISSING"))
        runBlocking { db.hiveDao().insertHives(elsewhere.toList()) }
        compose.setContent { QueenPassportScreen("q1", queens, {}) }
        waitFor("passport") { shown("Плодная") }

        compose.onNodeWithText("📦 ОТПРАВИТЬ В БАНК").performScrollTo().performClick()
        waitFor("banked") {
            // Banking clears the queen's hive number locally as well as setting her status.
            db.queenDao().getQueenByIdOnce("q1")?.let { it.status == "BANKED" && it.hiveNumber == null } == true &&
                serverQueen("q1").status == "BANKED"
        }

        compose.onNodeWithText("🏠 ПОСАДИТЬ В УЛЕЙ").performScrollTo().performClick()
        // Hive 2 is the seeded hive without a queen.
        compose.onNodeWithText("Улей №2").performClick()
        waitFor("placed into hive 2") {
            db.queenDao().getQueenByIdOnce("q1")?.let { it.status == "LAYING" && it.hiveNumber == 2 } == true &&
                serverQueen("q1").hiveNumber == 2
        }

        compose.onNodeWithText("⚔️ ВЫБРАКОВАТЬ (УБИТЬ)").performScrollTo().performClick()
        waitFor("culled") { db.queenDao().getQueenByIdOnce("q1")?.status == "LOST_DEAD" && shown("Пропала/Погибла") }
        assertEquals(elsewhere, runBlocking { db.hiveDao().getHivesForApiaryOnce("x").toSet() })
    }

    @Test
    fun bankedAndCulledQueensStayOutOfTheirHivesAfterThePoll() {
        // q3 is put into hive 2 on the server and synced, so both hives start with a laying queen
        // locally.
        runBlocking { queen("q3", "LAYING", 2, "LOCAL"); repo.syncDataOnce(app, apiaryId) }
        // Each change is on the server once the queen's protection from the poll is cleared.
        fun synced(id: String, status: String) = waitFor("$id $status") { db.queenDao().getQueenByIdOnce(id)!!.let { it.status == status && it.locallyModifiedAt == 0L } }
        // Each action waits until the queen's locallyModifiedAt is back to 0 before the next one
        // starts.
        queens.moveQueenToBank("q1")
        synced("q1", "BANKED")
        queens.killQueen("q3")
        synced("q3", "LOST_DEAD")

        // A fresh poll from the server must not put hive numbers back on the banked and culled
        // queens.
        runBlocking { repo.syncDataOnce(app, apiaryId) }
        assertEquals(listOf(null, null), listOf("q1", "q3").map { runBlocking { db.queenDao().getQueenByIdOnce(it)!!.hiveNumber } })
        val hives = runBlocking { api.getHives(apiaryId).body()!!.data }.associate { it.hiveNumber to "${it.status}/${it.queenStatus}" }
        // Hive 1 loses q1 to the bank and hive 2 loses q3 to culling, so both end RED/MISSING on
        // the server.
        assertEquals(mapOf(1 to "RED/MISSING", 2 to "RED/MISSING"), hives)
    }

    @Test
    fun batchesAreCreatedCountedAndDeletedOnServer() {
        compose.setContent { QueensScreen(queens, {}, parent, db.queenBatchDao(), repo) }
        // "ВСЕ ПАРТИИ" lies further down the lazy list, so it is scrolled into composition before
        // it is clicked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ВСЕ ПАРТИИ"))
        compose.onNodeWithText("ВСЕ ПАРТИИ").performClick()
        waitFor("batches screen") { shown("Вывод маток") && shown("Майская") }

        compose.onNodeWithContentDescription("Создать партию").performClick()
        // No name: the dialog does not let the batch be created.
        compose.onNodeWithText("СОЗДАТЬ").assertIsNotEnabled()
        compose.onNodeWithText("Название партии").performTextInput("Июньская")
        compose.onNodeWithText("Кол-во личинок").performTextInput("30")
        compose.onNodeWithText("СОЗДАТЬ").assertIsEnabled().performClick()
        // The batch must reach the server with the grafted count typed into the dialog.
        waitFor("created on server") { serverBatches().any { it.name == "Июньская" && it.graftedCount == 30 } }
        // The dialog's name field goes with the dialog, leaving the batch's card alone.
        waitFor("dialog closed") { shown("Июньская") && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Июньская", substring = true).performClick()
        // Two clicks raise the accepted count from 0 to 2, and the wait below checks that on the
        // server.
        compose.onNodeWithContentDescription("Увеличить").performClick().performClick()
        compose.onNodeWithContentDescription("Сохранить количество").performClick()
        waitFor("accepted count on server") { serverBatches().first { it.name == "Июньская" }.acceptedCount == 2 }

        // Picks the delete icon inside the Июньская card, leaving the seeded Майская batch alone.
        compose.onNode(hasContentDescription("Удалить") and hasAnyAncestor(hasText("Июньская", substring = true))).performClick()
        waitFor("deleted") { serverBatches().none { it.name == "Июньская" } && !shown("Июньская") }
    }
}
