/*
 * Drives the hive list, hive details, inspection list and inspection detail screens with the
 * production ApiaryViewModel, obtained from a HiltHostActivity. Setup registers a fresh account,
 * empties its server apiaries, creates one apiary and saves its id in the session before the host
 * activity is built. Tests put data on the server with master commands, then pull it in with
 * `syncDataOnce` as the app does. Edits made on screen are then checked both in Room and on the
 * server.
 */
package com.norsavia.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.norsavia.ApiaryApplication
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.MasterExecuteRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.viewmodel.ApiaryViewModel
import com.norsavia.viewmodel.HiltHostActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class)
class HiveScreensTest {
    companion object {
        /**
         * Initialises the shared server once for the whole class.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api get() = NetworkClient.api
    private val apiaryId = "h${System.nanoTime()}"
    /**
     * Owns the view model; torn down through its lifecycle in `tearDown`.
     */
    private lateinit var host: ActivityController<HiltHostActivity>
    private lateinit var vm: ApiaryViewModel

    @Before
    fun setUp() {
        resetWorkManager(app)
        // Cleared first so nothing from a previous test's session is reused.
        val session = SessionManager.getInstance(app).apply { clearSession() }
        runBlocking {
            session.saveToken(api.register(AuthRequest("hives${System.nanoTime()}@example.com", "secret")).body()!!.token!!)
            // Leaves the account with no apiaries but the one created next.
            api.getApiaries().body()!!.data.forEach { api.deleteApiary(it.id) }
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        }
        // Saved before the host activity and its view model are created.
        session.saveApiaryId(apiaryId)
        host = Robolectric.buildActivity(HiltHostActivity::class.java).setup()
        // Obtained from the host activity rather than constructed, so it is built as the app
        // builds it.
        vm = ViewModelProvider(host.get())[ApiaryViewModel::class.java]
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /** Loads rows into the server through its commands, then into the app as its sync does. */
    private fun load(vararg commands: Map<String, Any?>) = runBlocking {
        api.executeMasterCommands(MasterExecuteRequest(apiaryId, commands.toList(), null))
        // Pulls the server's rows into Room before any screen is composed.
        vm.offlineRepository.syncDataOnce(app, apiaryId)
    }

    /**
     * Status defaults to GREEN; tests pass RED where the filter has to tell hives apart.
     */
    private fun hive(n: Int, status: String = "GREEN") = mapOf("action" to "CREATE_HIVE", "hiveNumber" to n, "status" to status)
    private fun inspection(n: Int, text: String, at: String, planned: List<Map<String, String>> = emptyList()) =
        mapOf("action" to "CREATE_INSPECTION", "hiveNumber" to n, "transcript" to text, "localTimestamp" to at, "plannedTasks" to planned)

    /**
     * Polls every frame of the 20 s wait, idling the main looper so posted work and Room emissions
     * reach the UI.
     */
    private fun until(what: String, check: () -> Boolean) = compose.waitUntil(what, 20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { check() }
    }
    /**
     * Matches whole text, not substrings, so "УЛЕЙ №1" does not also match a hive numbered 10.
     */
    private fun shown(text: String) = until(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun hiveListShowsTheApiaryHivesAndTheStatusFilterNarrowsIt() {
        load(hive(1), hive(2, "RED"))
        compose.setContent { HiveListScreen(vm) { } }
        shown("УЛЕЙ №1")
        shown("УЛЕЙ №2")
        // This filter keeps only the RED hive, the other only the GREEN one.
        compose.onNodeWithText("Опасно").performClick()
        compose.onNodeWithText("УЛЕЙ №1").assertDoesNotExist()
        compose.onNodeWithText("УЛЕЙ №2").assertExists()
        compose.onNodeWithText("ОК").performClick()
        compose.onNodeWithText("УЛЕЙ №1").assertExists()
        compose.onNodeWithText("УЛЕЙ №2").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun tappedHiveShowsItsLatestInspectionAndHistory() {
        load(hive(1), hive(2),
            inspection(1, "первый", "2026-05-01T10:00:00", listOf(mapOf("text" to "Дать сироп", "date" to "2026-05-08"))),
            inspection(1, "второй", "2026-05-10T10:00:00"),
            inspection(2, "чужой", "2026-05-11T10:00:00"))
        compose.setContent {
            // Stands in for navigation: tapping a hive replaces the list with that hive's details.
            var selected by remember { mutableStateOf<String?>(null) }
            selected?.let { HiveDetailsScreen(it, vm, {}, {}) } ?: HiveListScreen(vm) { selected = it }
        }
        shown("УЛЕЙ №1")
        compose.onNodeWithText("УЛЕЙ №1").performClick()
        // Counts hive 1's two inspections; hive 2's inspection is excluded.
        shown("История осмотров (2)")
        // The latest inspection's card and the history's two.
        compose.onAllNodesWithText("«второй»").assertCountEquals(2)
        compose.onAllNodesWithText("«первый»").assertCountEquals(1)
        // A planned task is shown with its date in day.month.year order.
        compose.onNodeWithText("📅 Дать сироп — 08.05.2026").assertExists()
        compose.onNodeWithText("«чужой»").assertDoesNotExist()
    }

    @Test
    fun bankedQueenIsAttachedToTheHive() {
        // A queen banked on the server with no hive, which the sync below brings into Room.
        runBlocking { api.updateQueen(apiaryId, "q1", mapOf("status" to "BANKED", "breed" to "Карника", "year" to 2025)) }
        load(hive(3))
        compose.setContent { HiveDetailsScreen("${apiaryId}_3", vm, {}, {}) }
        shown("Подсадить матку из банка")
        compose.onNodeWithText("Подсадить матку из банка").performClick()
        // The banked queen's entry is the one marked with the crown sign.
        compose.onNode(hasText("♛", substring = true)).performClick()
        until("queen in the hive") { runBlocking { vm.db.queenDao().getQueenByIdOnce("q1") }!!.let { it.status == "LAYING" && it.hiveNumber == 3 } }
        // The attachment is also sent to the server, which is polled separately.
        until("queen in the hive on the server") {
            runBlocking { api.getQueens(apiaryId).body()!!.data }.any { it.id == "q1" && it.status == "LAYING" && it.hiveNumber == 3 }
        }
        compose.onNodeWithText("Матка отсутствует").assertDoesNotExist()
    }

    @Test
    fun searchNarrowsAllInspectionsAndAMissShowsNone() {
        load(inspection(1, "мёд собран", "2026-05-01T10:00:00"), inspection(2, "кормили сиропом", "2026-05-02T10:00:00"))
        compose.setContent {
            val all by vm.allInspections.collectAsState(initial = emptyList())
            AllInspectionsListScreen(all, {}, {})
        }
        shown("Улей №1")
        shown("Улей №2")
        // Only the hive 2 transcript contains the search word.
        compose.onNode(hasSetTextAction()).performTextInput("сироп")
        compose.onNodeWithText("Улей №1").assertDoesNotExist()
        compose.onNodeWithText("Улей №2").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("нет такого")
        // A term that matches nothing shows no inspection at all.
        compose.onAllNodes(hasText("Улей №", substring = true)).assertCountEquals(0)
    }

    @Test
    fun inspectionHiveNumberIsEditedThenTheInspectionDeleted() {
        load(hive(2), inspection(2, "старый", "2026-05-01T10:00:00"))
        // `single()` also checks that the sync brought in exactly one inspection.
        val id = runBlocking { vm.db.inspectionDao().getAllInspectionsOnce().single().id }
        // Looks the inspection up on the server, returning null once it is gone.
        fun server() = runBlocking { api.getInspections(apiaryId).body()!!.data.find { it.id == id } }
        var deleted = false
        compose.setContent {
            // As MainNavHost joins the screen to the view model. The Room flow is collected on the main
            // thread: the test's effect dispatcher would resume it on Room's thread and recompose there.
            vm.getInspectionById(id).collectAsState(initial = null, Dispatchers.Main).value?.let {
                InspectionDetailScreen(it, {}, {}, { vm.deleteInspection(id) { deleted = true } },
                    { i, pickerIndex, newValue -> vm.updateInspection(i, pickerIndex, newValue) })
            }
        }
        shown("старый")
        compose.onNodeWithContentDescription("Изменить").performClick()
        // The hive-number field is the text field currently holding "2".
        compose.onNode(hasSetTextAction() and hasText("2")).performTextReplacement("7")
        compose.onNodeWithText("Сохранить").performClick()
        until("local hive number") { runBlocking { vm.db.inspectionDao().getInspectionByIdOnce(id) }?.hiveNumber == 7 }
        until("server hive number") { server()?.hiveNumber == 7 }
        // Changing the hive number leaves the transcript untouched on the server.
        assertEquals("старый", server()!!.transcription)

        compose.onNodeWithText("УДАЛИТЬ ЗАПИСЬ").performClick()
        // The first click opens a confirmation; this one confirms it.
        compose.onNodeWithText("Удалить").performClick()
        until("deleted") { deleted }
        assertEquals(null, runBlocking { vm.db.inspectionDao().getInspectionByIdOnce(id) })
        assertEquals(null, server())
    }

    @Test
    fun excelExportSavesTheServerFileAndOffersToShareIt() {
        load(hive(1))
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).apply {
            // The export's insert into Downloads then gets the URI ending in /1, whose output
            // stream is captured here.
            setNextDatabaseIdForInserts(0)
            registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        }
        compose.setContent { HiveListScreen(vm) { } }
        shown("УЛЕЙ №1")
        compose.onNodeWithContentDescription("Экспорт").performClick()
        var chooser: Intent? = null
        until("share") { chooser = shadowOf(compose.activity).nextStartedActivity; chooser != null }
        // A spreadsheet: a zip archive holding the workbook.
        val file = String(saved.toByteArray(), Charsets.ISO_8859_1)
        // "PK" opens every zip archive, and the workbook entry name is stored in plain text inside
        // it.
        assertTrue(file.startsWith("PK") && "xl/workbook.xml" in file)
        // The started activity is a chooser wrapping the actual SEND intent.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared stream is the same Downloads entry the file was written to.
        assertEquals(Intent.ACTION_SEND to "${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1",
            send.action to send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }
}
