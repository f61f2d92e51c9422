package com.norsavia

import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.norsavia.data.OnboardingManager
import com.norsavia.data.resetDatabase
import com.norsavia.data.resetWorkManager
import com.norsavia.network.AuthRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.StubServer

/** The app as it starts: MainActivity, its navigation and bottom bar, against the stubs server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class, qualifiers = "h800dp")
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session get() = SessionManager.getInstance(app)

    @Before
    fun setUp() {
        resetWorkManager(app)
        session.clearSession()
        // A first visit would open the starter tour over the hub.
        OnboardingManager.getInstance(app).hasSeenStarterGuide = true
    }

    @After
    fun tearDown() {
        WorkManager.getInstance(app).cancelAllWork()
        resetDatabase()
    }

    private fun until(what: String, check: () -> Boolean) = compose.waitUntil(what, 30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        check()
    }
    private fun shown(text: String) = until(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun hub() = until("voice hub") {
        compose.onAllNodesWithContentDescription("Начать запись").fetchSemanticsNodes().isNotEmpty()
    }

    private fun register() {
        shown("ВХОД В АККАУНТ")
        compose.onNodeWithText("Нет аккаунта? Зарегистрироваться").performClick()
        compose.onNodeWithText("Email").performTextInput("start${System.nanoTime()}@example.com")
        compose.onNodeWithText("Пароль").performTextInput("secret1")
        compose.onNodeWithText("ЗАРЕГИСТРИРОВАТЬСЯ").performClick()
    }

    @Test
    fun opensOnLoginRegistersWalksTheTabsAndLogsOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            register()
            hub()

            compose.onNodeWithText("Ульи").performClick()
            shown("Пасека Voice")
            compose.onNodeWithText("Матки").performClick()
            shown("👑 Матки")
            compose.onNodeWithText("Работы").performClick()
            shown("Материалы")
            // Back from a tab goes to the hub, not through the tabs seen before it.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            hub()
            compose.onNodeWithText("Запись").performClick()
            hub()

            compose.onNodeWithContentDescription("Инфо").performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            // The logout row's label is encoded in the source: it is the settings list's last button.
            until("settings") { compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().size > 3 }
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).onLast().performScrollTo().performClick()
            compose.onNodeWithText("Выйти").performClick()
            shown("ВХОД В АККАУНТ")
            assertNull(session.getToken())
        }
    }

    @Test
    fun aNewUserGoesThroughTheOnboardingToTheHub() {
        OnboardingManager.getInstance(app).hasSeenStarterGuide = false
        ActivityScenario.launch(MainActivity::class.java).use {
            register()
            shown("Шаг 1 из 3")
            // The microphone test's recognizer goes once its session ends, and a failed test says so.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
                ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } })
            compose.onNodeWithText("ПРОТЕСТИРОВАТЬ МИКРОФОН СЕЙЧАС").performScrollTo().performClick()
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            until("failed mic test") { compose.onAllNodesWithText("Речь не распознана", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(recognizer.isDestroyed)
            compose.onNodeWithText("ДАЛЕЕ ›").performScrollTo().performClick()
            compose.onNodeWithText("ДАЛЕЕ ›").performScrollTo().performClick()
            compose.onNodeWithText("ГОТОВО! ПЕРЕЙТИ К ПАСПОРТУ ПАСЕКИ").performScrollTo().performClick()
            hub()
        }
    }

    @Test
    fun aSavedTokenOpensOnTheVoiceHub() {
        session.saveToken(runBlocking { NetworkClient.api.register(AuthRequest("saved${System.nanoTime()}@example.com", "secret")) }.body()!!.token!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            hub()
            compose.onNodeWithText("Ульи").assertExists()
        }
    }
}
