/*
 * Provides a base class that registers a new account on a stub server and creates an apiary for
 * it. The base then obtains ApiaryViewModel from a Robolectric-built HiltHostActivity, and two
 * test classes build on it. SettingsScreensTest covers the settings, location-picker and passport
 * screens against the shared server. UpdateCheckTest points the API and weather URL properties at
 * its own server, which reports version 201, and follows the update from the offer to the
 * installer intent. Waiting advances the main looper's clock in 100 ms steps and polls a suspend
 * read until it yields non-null; that value is then returned.
 */
package com.norsavia.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.norsavia.ApiaryApplication
import com.norsavia.data.OnboardingManager
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.network.ApiaryCreateRequest
import com.norsavia.network.AuthRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.viewmodel.ApiaryViewModel
import com.norsavia.viewmodel.HiltHostActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The view model the way the app builds it, over a fresh account and apiary on the stub server. */
abstract class ScreenTestBase {
    /**
     * The compose rule's own ComponentActivity shows the content. HiltHostActivity below serves
     * only as the owner of the view model.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val api get() = NetworkClient.api
    protected val session get() = SessionManager.getInstance(app)
    /**
     * New for each test instance, so apiaries from different tests never share an id.
     */
    protected val apiaryId = "s${System.nanoTime()}"
    /**
     * The controller is kept so that tearDown can drive the host through the rest of its
     * lifecycle.
     */
    private lateinit var host: ActivityController<HiltHostActivity>
    protected lateinit var vm: ApiaryViewModel

    @Before
    fun setUp() {
        // This runs before the host and its view model are built further down this method.
        resetWorkManager(app)
        session.clearSession()
        runBlocking {
            // The token is saved before createApiary, so the apiary is created under the new
            // account. !! fails setup if registration returned no body or no token.
            session.saveToken(api.register(AuthRequest("set${System.nanoTime()}@example.com", "secret")).body()!!.token!!)
            api.createApiary(ApiaryCreateRequest(apiaryId, "Пасека"))
        }
        // The selected apiary is stored before the view model is created below.
        session.saveApiaryId(apiaryId)
        // setup() takes the host through create, start and resume.
        host = Robolectric.buildActivity(HiltHostActivity::class.java).setup()
        // The view model is scoped to the host activity, and destroying the host in tearDown
        // releases it.
        vm = ViewModelProvider(host.get())[ApiaryViewModel::class.java]
        // Each test starts only after the apiary row has reached the view model's local database.
        // The wait fails after 30 s.
        until("apiary row") { vm.db.apiaryDao().getApiaryByIdOnce(apiaryId) }
    }

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        WorkManager.getInstance(app).cancelAllWork()
        // Work is cancelled before the reset, so no queued job is left that could touch the
        // database being reset.
        resetDatabase()
    }

    /**
     * Each poll advances the main looper's fake clock by 100 ms so delayed posts run, then runs
     * read to completion on the test thread. It returns the first non-null result, and `what`
     * names the condition in the 30 s timeout failure.
     */
    protected fun <T : Any> until(what: String, read: suspend () -> T?): T {
        var value: T? = null
        compose.waitUntil(what, 30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value = runBlocking { read() }
            value != null
        }
        // waitUntil only returns once the condition held, so value is set at this point.
        return value!!
    }

    /**
     * Matches by substring and returns the first node, which satisfies until's non-null contract.
     */
    protected fun shown(text: String) = until(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().firstOrNull() }

    /**
     * All callbacks except onLogout are no-ops; tests that care about logout pass their own.
     */
    protected fun settings(onLogout: () -> Unit = {}) = compose.setContent { SettingsScreen(vm, onBack = {}, onLocationPicker = {}, onLogout = onLogout) }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class)
class SettingsScreensTest : ScreenTestBase() {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    @Test
    fun lightThemeChangesTheColoursAndIsKept() {
        settings()
        try {
            compose.onNodeWithText("Светлая").performScrollTo().performClick()
            // The light palette applies at once: AppColors.background holds the light colour
            // straight after the click, with no wait.
            assertEquals(Color(0xFFF8FAF9), AppColors.background)
            assertFalse(OnboardingManager.getInstance(app).isDarkMode)
            // A fresh start of the app reads the saved choice back.
            AppColors.isDarkMode = true
            (app as ApiaryApplication).onCreate()
            assertFalse(AppColors.isDarkMode)
        } finally { AppColors.isDarkMode = true }
    }

    @Test
    fun diagnosticsListTheirChecks() {
        settings()
        compose.onNodeWithText("🧪 ЗАПУСТИТЬ ДИАГНОСТИКУ").performScrollTo().performClick()
        // Waits for the server-host line. The three labels below are then expected to be present
        // already, without a further wait.
        shown("ОК (api.service-host.example)")
        listOf("Доступ к микрофону", "Авторизация", "Память устройства").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun feedbackIsSentButNotAnEmptyOne() {
        settings()
        compose.onNodeWithText("ОТПРАВИТЬ ОТЗЫВ В ПОДДЕРЖКУ").performScrollTo().performClick()
        // An empty message is refused synchronously with a toast, before any network call.
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast())
        // The field is found by its set-text action together with the placeholder substring.
        compose.onNode(hasSetTextAction() and hasText("Опишите проблему", substring = true)).performTextInput("Не открывается экспорт")
        compose.onNodeWithText("ОТПРАВИТЬ ОТЗЫВ В ПОДДЕРЖКУ").performClick()
        // takeIf yields null until the latest toast starts with the sent message, so until keeps
        // polling until then.
        until("sent") { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("Сообщение отправлено") } }
        // After a successful send the field no longer holds the typed text.
        compose.onNodeWithText("Не открывается экспорт").assertDoesNotExist()
    }

    @Test
    fun logoutClearsTheSessionAndLeaves() {
        var loggedOut = false
        // The trailing lambda becomes onLogout.
        settings { loggedOut = true }
        // The sign-out button (its label is the app's encoded text) is the last button of the scrolling body.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).onLast().performScrollTo().performClick()
        // This button confirms the sign-out in the dialog that opens.
        compose.onNodeWithText("Выйти").performClick()
        assertTrue(loggedOut)
        assertNull(session.getToken())
    }

    @Test
    fun tappingTheMapAndSavingStoresTheLocationEverywhereAndFetchesWeather() {
        var left = false
        // Tile requests go to the stub server's tiles path, which is set through a system
        // property.
        System.setProperty("norsavia.tiles.url", "${StubServer.shared.root}tiles/")
        compose.setContent { LocationPickerScreen(vm) { left = true } }
        // A tap at the centre of the map picks the location.
        compose.onRoot().performTouchInput { click(center) }
        // The looper clock moves 500 ms ahead so the tap is handled before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onNodeWithText("СОХРАНИТЬ МЕСТОПОЛОЖЕНИЕ").performClick()
        assertTrue(left)
        // The row is kept so that the server check compares against the same latitude that was
        // saved locally.
        val row = until("local coordinates") { vm.db.apiaryDao().getApiaryByIdOnce(apiaryId)?.takeIf { it.latitude != null } }
        until("server coordinates") { api.getApiaries().body()!!.data.find { it.id == apiaryId && it.latitude == row.latitude } }
        // Weather is fetched for the new location once it has been saved.
        assertNotNull(until("weather") { vm.currentWeather.value })
    }

    @Test
    fun fillingThePassportRaisesItsProgressAndTheRewardIsClaimedOnce() {
        // Coordinates are written straight into the local row before composing.
        runBlocking { vm.db.apiaryDao().updateCoordinates(apiaryId, 55.0, 37.0) }
        compose.setContent { ApiaryPassportScreen(vm, onBack = {}, onLocationPicker = {}) }
        shown("Заполнено: 0%")
        // Waits for the coordinates item to render before saving.
        shown("Координаты")
        compose.onNodeWithText("СОХРАНИТЬ И ПРОДОЛЖИТЬ").performScrollTo().performClick()
        shown("Заполнено: 100%")
        compose.onNodeWithText("🎁 ПОЛУЧИТЬ НАГРАДУ И СЕРТИФИКАТ").performScrollTo().performClick()
        assertTrue(OnboardingManager.getInstance(app).hasClaimedPassportReward)
        // The reward button disappears once claimed, so it can only be pressed once.
        compose.onNodeWithText("🎁 ПОЛУЧИТЬ НАГРАДУ И СЕРТИФИКАТ").assertDoesNotExist()
    }
}

/** Its own sandbox (own NetworkClient) against a server that offers version 201 to the app's 200. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class, instrumentedPackages = ["stubs"])
class UpdateCheckTest : ScreenTestBase() {
    companion object {
        /**
         * keys[0] is the API URL and keys[1] the weather URL. start and stop rely on this order.
         */
        private val keys = listOf("norsavia.api.url", "norsavia.weather.url")
        /**
         * Holds the previous values in key order; null means the property was unset.
         */
        private var saved: List<String?> = emptyList()
        private lateinit var server: StubServer

        @JvmStatic @BeforeClass fun start() {
            // Current values are recorded before they are overwritten.
            saved = keys.map { System.getProperty(it) }
            server = StubServer(version = 201)
            System.setProperty(keys[0], server.apiUrl)
            System.setProperty(keys[1], server.root)
        }

        @JvmStatic @AfterClass fun stop() {
            // An unset key is cleared again and any other key gets its old value back. Later
            // classes in the process then see the URLs they had before.
            keys.zip(saved).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            server.stop()
        }
    }

    @Test
    fun aNewerVersionIsOfferedAndItsDownloadHandedToTheInstaller() {
        settings()
        compose.onNodeWithText("ПРОВЕРИТЬ").performScrollTo().performClick()
        // Version 201 comes from this class's own server.
        shown("Доступно обновление v201")
        compose.onNodeWithText("СКАЧАТЬ И ОБНОВИТЬ").performScrollTo().performClick()
        // nextStartedActivity is null until something starts an activity, so until polls for it.
        val install = until("installer") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a provider content URI, not as a file path.
        assertEquals("content://com.norsavia.provider/updates/update.apk", install.dataString)
    }
}
