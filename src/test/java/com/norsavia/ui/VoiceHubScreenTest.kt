/*
 * Exercises the voice hub composable and its help screen over a Robolectric-hosted ApiaryViewModel
 * tied to a fresh account on the shared stub server. setUp registers an account, deletes every
 * apiary the server lists for it, creates one apiary and marks the starter tour as seen. tearDown
 * destroys the host, cancels queued work and resets the database. Recording tests read the
 * recorder's file path by reflection and write bytes there themselves. They then follow the record
 * through the local record DAO and the server, while stubData seeds the outcomes and planner text
 * that the stubs answer with.
 */
package com.norsavia.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.google.gson.JsonParser
import com.norsavia.ApiaryApplication
import com.norsavia.data.OnboardingManager
import com.norsavia.data.RecordMode
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.data.stubData
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.ApiaryPatchRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.viewmodel.ApiaryViewModel
import com.norsavia.viewmodel.HiltHostActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

// Default width: under Robolectric a text field in a dialog never lets Compose idle on wider screens.
@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class, qualifiers = "h800dp")
class VoiceHubScreenTest {
    companion object {
        /**
         * Reading StubServer.shared forces its initialisation before the first test; the value is
         * not used.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api get() = NetworkClient.api
    /**
     * Unique for each test instance.
     */
    private val apiaryId = "hub${System.nanoTime()}"
    private lateinit var host: ActivityController<HiltHostActivity>
    private lateinit var vm: ApiaryViewModel

    @Before
    fun setUp() {
        resetWorkManager(app)
        val session = SessionManager.getInstance(app)
        runBlocking {
            session.saveToken(api.register(AuthRequest("hub${System.nanoTime()}@example.com", "secret")).body()!!.token!!)
            // Every apiary the account already sees is deleted before its own is created. The
            // switcher then only holds what the test makes, and the size == 2 wait further down
            // relies on this.
            api.getApiaries().body()!!.data.forEach { api.deleteApiary(it.id) }
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        }
        session.saveApiaryId(apiaryId)
        // A first visit would open the starter tour over the hub.
        OnboardingManager.getInstance(app).hasSeenStarterGuide = true
        // Only create() runs, so the host never reaches start or resume; its one use here is as
        // the owner of the view model.
        host = Robolectric.buildActivity(HiltHostActivity::class.java).create()
        vm = ViewModelProvider(host.get())[ApiaryViewModel::class.java]
    }

    @After
    fun tearDown() {
        // The host was only created, so destroy is the only lifecycle step left.
        host.destroy()
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    /** Runs the main looper and its clock (the view model polls on it) until [check]. */
    private fun until(what: String, check: suspend () -> Boolean) = compose.waitUntil(what, 30_000) {
        // The view model polls on the main looper's clock, so each check moves that clock 200 ms
        // ahead first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        runBlocking { check() }
    }
    /**
     * Exact-text match; the list is empty rather than an error when nothing matches.
     */
    private fun shown(text: String) = until(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until("no $text") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * All six callbacks are no-ops.
     */
    @Composable private fun Hub() = VoiceHubScreen(vm, {}, {}, {}, {}, {}, {})
    private fun showHub() = compose.setContent { Hub() }

    /** Records through the button; Robolectric's recorder writes no file, so the test speaks into it. */
    private fun recordVoiceNote(): String {
        compose.onNodeWithContentDescription("Начать запись").performClick()
        // The private field is read by reflection. Renaming audioRecorder or currentFilePath
        // breaks this at run time, not at compile time.
        val recorder = ApiaryViewModel::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(vm)
        val path = AudioRecorder::class.java.getDeclaredField("currentFilePath").apply { isAccessible = true }.get(recorder) as String
        // Writes a 256-byte file whose bytes follow the index (0, 1, … 127, -128, … -1).
        File(path).writeBytes(ByteArray(256) { it.toByte() })
        // Recording stops only after the file exists on disk.
        compose.onNodeWithContentDescription("Остановить запись").performClick()
        // The path lets tests find the record that the stop created.
        return path
    }

    @Test
    fun secondApiaryIsCreatedAndSwitchedTo() {
        showHub()
        shown("Пасека")
        compose.onNodeWithContentDescription("Создать новую пасеку").performClick()
        // The dialog field is found by its set-text action together with its placeholder.
        compose.onNode(hasSetTextAction() and hasText("Название пасеки")).performTextInput("Лесная")
        compose.onNodeWithText("Создать").performClick()
        shown("Лесная")
        // The new apiary must reach the server as well as the screen.
        until("server row") { api.getApiaries().body()!!.data.any { it.name == "Лесная" } }

        compose.onNodeWithContentDescription("Предыдущая пасека").performClick()
        shown("Пасека")
        // Switching back to the first apiary also makes it the selected apiary in the session.
        assertEquals(apiaryId, SessionManager.getInstance(app).getApiaryId())
        compose.onNodeWithContentDescription("Следующая пасека").performClick()
        shown("Лесная")
    }

    @Test
    fun inspectionVoiceNoteIsQueuedUploadedAndDone() {
        showHub()
        compose.onNodeWithText("ОСМОТР").performClick()
        val path = recordVoiceNote()
        // The processing line appears once the record is queued.
        shown("Обработка записи...")
        val record = runBlocking { vm.recordDao.getRecordByPathSync(path)!! }
        // The mode follows the tab chosen before recording.
        assertEquals(RecordMode.INSPECTION, record.mode)
        // Waits for two stages: first the upload sets serverRecordId, then processing sets the
        // status to DONE.
        until("uploaded") { vm.recordDao.getRecordByIdSync(record.id)?.serverRecordId != null }
        until("done") { vm.recordDao.getRecordByIdSync(record.id)?.processingStatus == "DONE" }
        gone("Обработка записи...")
    }

    @Test
    fun masterOutcomeNeedingConfirmationShowsTheDialogAndConfirmingRunsTheCommands() {
        // The stubs' data-file form: the next MASTER record ends as this outcome says.
        val data = JsonParser.parseString("""{"outcomes": {"MASTER": [{"status": "NEEDS_CONFIRMATION",
            "answer": {"advice": "Создать улей 7", "commands": [{"action": "CREATE_HIVE", "hiveNumber": 7}]}}]}}""").asJsonObject
        // Only the MASTER list is added under the "outcomes" key.
        stubData("outcomes").add("MASTER", data.getAsJsonObject("outcomes").getAsJsonArray("MASTER"))

        showHub()
        compose.onNodeWithText("МАСТЕР").performClick()
        recordVoiceNote()
        shown("Подтвердите команды")
        // Each command is listed as its action followed by its fields in parentheses.
        compose.onNodeWithText("• CREATE_HIVE (hiveNumber: 7)").assertExists()
        compose.onNodeWithText("ВЫПОЛНИТЬ").performClick()
        // The confirmed command creates hive 7 on the server.
        until("hive 7 on the server") { api.getHives(apiaryId).body()!!.data.any { it.hiveNumber == 7 } }
        gone("Подтвердите команды")
    }

    @Test
    fun handsFreeHintNamesTheStopWordTheServiceListensFor() {
        showHub()
        compose.onNodeWithContentDescription("Свободные руки").performClick()
        // A substring match, since the stop words sit inside a longer hint.
        compose.onNodeWithText("«стоп» или «закончили»", substring = true).assertExists()
    }

    @Test
    fun aSwitchShowsTheNewApiarysOwnWeatherAndPlan() {
        runBlocking {
            // Only the first apiary gets coordinates, so the second one shows the no-coordinates
            // weather line.
            api.updateApiary(apiaryId, ApiaryPatchRequest(latitude = 55.7, longitude = 37.6))
            api.createApiary(ApiaryCreateRequest("other$apiaryId", "Лесная"))
        }
        // The plan text is keyed by the first apiary's id. The second apiary has none, which leads
        // to the no-draft line.
        stubData("planner").addProperty(apiaryId, "Подкормка в среду")
        showHub()
        compose.onNodeWithText("ПЛАН").performClick()
        until("weather and plan") {
            // The °C substring stands for any rendered temperature.
            listOf("°C", "Подкормка в среду").all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        // Both apiaries must be loaded before "next" has anywhere to go.
        until("both apiaries") { vm.allApiaries.value.size == 2 }
        compose.onNodeWithContentDescription("Следующая пасека").performClick()
        shown("Лесная")
        shown("🌡 Погода: нет координат")
        shown("Черновика пока нет")
    }

    @Test
    fun starterTourFromHelpStepsThroughAndEnds() {
        compose.setContent {
            // Local state switches from the help screen to the hub when the help screen's callback
            // runs.
            var help by remember { mutableStateOf(true) }
            if (help) AssistantHelpScreen(vm) { help = false } else Hub()
        }
        compose.onNodeWithText("ПРОЙТИ ОБУЧЕНИЕ ЗАНОВО").performScrollTo().performClick()
        shown("Шаг 1 из 5")
        // Restarting the tour clears the seen flag.
        assertFalse(OnboardingManager.getInstance(app).hasSeenStarterGuide)
        // Four presses step from step 1 to step 5.
        repeat(4) { compose.onNodeWithText("Далее").performClick() }
        shown("Шаг 5 из 5")
        compose.onNodeWithText("Готово").performClick()
        gone("Шаг 5 из 5")
        assertNull(vm.activeTutorial.value)
        // Finishing the tour sets the seen flag again and clears the active tutorial.
        assertTrue(OnboardingManager.getInstance(app).hasSeenStarterGuide)
    }
}
