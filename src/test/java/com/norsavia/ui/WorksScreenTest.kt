/*
 * Exercises the works screen's day tasks, materials, reorganisations and breeder steps against the
 * shared stub server. Each test seeds the server through executeMasterCommands and then pulls the
 * data into the local database with syncDataOnce before composing, so the screen starts from
 * synced rows. Task completion is read three ways: the toggle states on screen, the local
 * inspection's plannedTasks JSON and the server's copy. The waits require all three to agree. The
 * host activity is built with each test instance and set up in setUp, where it supplies the view
 * model.
 */
package com.norsavia.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.gson.JsonParser
import com.norsavia.ApiaryApplication
import com.norsavia.data.QueenBatchEntity
import com.norsavia.data.ReorgOperationEntity
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.viewmodel.ApiaryViewModel
import com.norsavia.viewmodel.HiltHostActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the lazy lists compose every row the tests look for.
@Config(application = ApiaryApplication::class, qualifiers = "w400dp-h1400dp")
class WorksScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ApiaryApplication>()
    private val api get() = NetworkClient.api
    /**
     * Unique for each test instance.
     */
    private val apiaryId = "w${System.nanoTime()}"
    /**
     * The activity is built with the test instance but only set up in setUp.
     */
    private val host = Robolectric.buildActivity(HiltHostActivity::class.java)
    private lateinit var vm: ApiaryViewModel
    private val today = LocalDate.now()
    // Another day of the same month, so the picker shows it without paging.
    private val other = today.plusDays(1).takeIf { it.month == today.month } ?: today.minusDays(1)

    @Before
    fun setUp() {
        // Forces the shared stub server's initialisation before any request is made.
        StubServer.shared
        resetWorkManager(app)
        val session = SessionManager.getInstance(app).apply { clearSession() }
        runBlocking {
            session.saveToken(api.register(AuthRequest("w${System.nanoTime()}@example.com", "secret")).body()!!.token!!)
            // Existing apiaries are deleted so that only this test's apiary is present.
            api.getApiaries().body()!!.data.forEach { api.deleteApiary(it.id) }
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        }
        session.saveApiaryId(apiaryId)
        vm = ViewModelProvider(host.setup().get())[ApiaryViewModel::class.java]
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /**
     * Polls what for up to 30 s.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000, what)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads every toggleable node in tree order, with On mapped to true, for example [false, true,
     * false].
     */
    private fun checked() = rule.onAllNodes(isToggleable()).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On }
    /**
     * The server executes the commands, and syncDataOnce then copies the result into the local
     * database. Tests call this before setContent.
     */
    private fun master(vararg commands: Map<String, Any?>) = runBlocking {
        api.executeMasterCommands(MasterExecuteRequest(apiaryId, commands.toList(), null))
        vm.offlineRepository.syncDataOnce(app, apiaryId)
    }
    private fun inspection(hive: Int, tasks: String) =
        mapOf("action" to "CREATE_INSPECTION", "hiveNumber" to hive, "plannedTasks" to JsonParser.parseString(tasks))
    /** Completion of each planned task of the hive's inspection, on the server and here. */
    private fun serverDone(hive: Int) = runBlocking { api.getInspections(apiaryId).body()!!.data.first { it.hiveNumber == hive } }
        .plannedTasks!!.asJsonArray.map { it.asJsonObject["completed"]?.asBoolean == true }
    /**
     * The local copy stores plannedTasks as JSON text, which is parsed here.
     */
    private fun localDone(hive: Int) = runBlocking { vm.db.inspectionDao().getAllInspectionsOnce().first { it.hiveNumber == hive } }
        .plannedTasks.let { JsonParser.parseString(it).asJsonArray.map { t -> t.asJsonObject["completed"]?.asBoolean == true } }

    @Test
    fun dayTasksAreGroupedToggledMarkedDoneAndFollowTheDate() {
        val day = today.toString()
        // Hive 1 has two tasks today. Hive 2 has one task today and one on the other day.
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 1), mapOf("action" to "CREATE_HIVE", "hiveNumber" to 2),
            inspection(1, """[{"text": "Подкормить", "date": "$day", "requiredMaterials": [{"name": "SYRUP", "amount": 2, "unit": "KG"}]},
                {"text": "Расширить", "date": "$day"}]"""),
            inspection(2, """[{"text": "Подкормить", "date": "$day"}, {"text": "Осмотр", "date": "$other"}]"""))
        rule.setContent { WorksScreen(viewModel = vm, onBack = {}) }

        until { shown("Улей №2") }
        // Two "Подкормить" rows, one per hive; the other day's "Осмотр" stays hidden.
        assertEquals(2, rule.onAllNodesWithText("Подкормить").fetchSemanticsNodes().size)
        rule.onNodeWithText("Расширить").assertExists()
        rule.onNodeWithText("Осмотр").assertDoesNotExist()
        rule.onNodeWithText("По задачам").performClick()
        // Grouping by task merges the hives into one row: "Подкормить · №1, №2".
        until { shown("Подкормить · №1, №2") }
        rule.onNodeWithText("По ульям").performClick()

        // By hive: hive 1's "Подкормить", "Расширить", then hive 2's "Подкормить".
        rule.onAllNodes(isToggleable())[1].performClick()
        // The local state and the server both record hive 1's second task as done.
        until { checked() == listOf(false, true, false) && localDone(1) == listOf(false, true) && serverDone(1) == listOf(false, true) }

        rule.onNodeWithText("Отметить все как выполненные").performClick()
        rule.onNodeWithText("ПОДТВЕРДИТЬ ВЫПОЛНЕНИЕ").performClick()
        // Hive 2's task on the other day stays open: [true, false].
        until { checked() == listOf(true, true, true) && localDone(1) == listOf(true, true) && serverDone(2) == listOf(true, false) }

        rule.onNodeWithText("Материалы").performClick()
        // The material SYRUP, 2, KG is shown as "Сироп: 2 кг".
        until { shown("• Сироп: 2 кг") }
        rule.onNodeWithText("Улей №1").assertExists()

        // The date button shows today's date as dd.MM.yyyy.
        rule.onNodeWithText(today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).performClick()
        // The picker's day is matched by the substring " day, year" on a clickable node.
        rule.onNode(hasClickAction() and hasText(" ${other.dayOfMonth}, ${other.year}", substring = true)).performClick()
        rule.onNodeWithText("OK").performClick()
        // No task on the other day has materials.
        rule.onNodeWithText("Нет материалов на этот день").assertExists()
        rule.onNodeWithText("Задачи").performClick()
        until { shown("Осмотр") }
        // Only the other day's task is listed; today's tasks are gone.
        rule.onNodeWithText("Расширить").assertDoesNotExist()
    }

    @Test
    fun emptyDayThenAReorganisationStepThenABreederBatchStep() {
        master(mapOf("action" to "CREATE_HIVE", "hiveNumber" to 1))
        // The operation is inserted locally only. It splits hive 1 into hives 1 and 4, with an
        // empty createdAt.
        runBlocking { vm.db.reorgDao().insertOperation(ReorgOperationEntity("op1", apiaryId, "SPLIT", listOf("1"), listOf("1", "4"), createdAt = "")) }
        rule.setContent { WorksScreen(viewModel = vm, onBack = {}) }

        until { shown("Нет задач на этот день") }
        // No tasks means no toggles on screen.
        assertEquals(0, rule.onAllNodes(isToggleable()).fetchSemanticsNodes().size)

        rule.onNodeWithText("Реорганизации").performClick()
        until { shown("Утвердить") }
        rule.onNodeWithText("Утвердить").performClick()
        until { shown("Выполнить") }
        rule.onNodeWithText("Выполнить").performClick()
        // Executing the operation creates hive 4 on the server.
        until { runBlocking { api.getHives(apiaryId).body()!!.data.any { it.hiveNumber == 4 } } }
        until { shown("Нет реорганизаций") }

        // A batch grafted yesterday: today is its acceptance check (step 1), shown in breeder mode.
        runBlocking { vm.offlineRepository.createQueenBatch(apiaryId,
            QueenBatchEntity("b1", apiaryId, "Партия", 1, null, "GRAFTED", 20, 0, today.minusDays(1).toString(), "STANDARD")) }
        rule.onNodeWithText("Задачи").performClick()
        until { shown("Партия: Проверить приём личинок") }
        rule.onNode(isToggleable()).performClick()
        // Ticking the step records completedSteps "1" on the server.
        until { runBlocking { api.getQueenBatches(apiaryId).body()!!.data.first().completedSteps } == "1" }
    }
}
