/*
 * Drives the login and password-recovery composables end to end against the shared stub server
 * under Robolectric. Each test instance builds its own address from the nano clock and starts with
 * a cleared session, so accounts left by earlier runs do not collide with it. View-model replies
 * arrive on the main looper, so every wait idles that looper before it checks its condition. The
 * recovery test copies standard output into a buffer to read the reset code printed for the
 * address, and it restores the original stream before typing that code in.
 */
package com.norsavia.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.norsavia.network.AuthRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.viewmodel.LoginViewModel
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class LoginScreensTest {
    companion object {
        /**
         * Reading StubServer.shared forces its initialisation before the first test of the class
         * runs. The value itself is thrown away.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.shared }
    }

    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session get() = SessionManager.getInstance(app)
    private val email = "screen${System.nanoTime()}@example.com"

    /**
     * The session is cleared before each test, so the token checks below only see tokens that this
     * test's own sign-ins saved.
     */
    @Before
    fun setUp() = session.clearSession()


    /** Waits, running the main looper (where the view models' replies land), until [done]. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * hasText matches the exact text here, not a substring. fetchSemanticsNodes returns an empty
     * list instead of failing when nothing matches, so it can be polled.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun emptyFieldsAreRefusedThenRegisterWrongPasswordAndLogin() {
        // The view model is held in Compose state. Reassigning vm later recomposes LoginScreen
        // with a new view model in place of the one that already signed in.
        var vm by mutableStateOf(LoginViewModel(app))
        // Counts onLogin calls. It goes to 1 after registering, stays at 1 after the wrong
        // password, and reaches 2 after the right one.
        var logins = 0
        rule.setContent { LoginScreen(onLogin = { logins++ }, onForgotPassword = {}, viewModel = vm) }

        // There is no wait before assertExists, so the empty-fields message must appear
        // synchronously on the click.
        rule.onNodeWithText("ВОЙТИ").performClick()
        rule.onNodeWithText("Заполните все поля").assertExists()

        rule.onNodeWithText("Нет аккаунта? Зарегистрироваться").performClick()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        rule.onNodeWithText("ЗАРЕГИСТРИРОВАТЬСЯ").performClick()
        waitFor { logins == 1 }
        assertNotNull(session.getToken())

        // Clearing the session and swapping the view model makes the second half sign in from
        // scratch. The token asserted at the end therefore comes from login, not from
        // registration.
        session.clearSession()
        rule.runOnIdle { vm = LoginViewModel(app) }
        rule.onNodeWithText("Уже есть аккаунт? Войти").performClick()
        // Replacement clears whatever the field holds before typing. The password becomes exactly
        // "wrong" whatever state the screen kept.
        rule.onNodeWithText("Пароль").performTextReplacement("wrong")
        rule.onNodeWithText("ВОЙТИ").performClick()
        waitForText("Неверный email или пароль")
        // Still 1: the rejected password showed its error without calling onLogin.
        assertEquals(1, logins)

        rule.onNodeWithText("Пароль").performTextReplacement("secret1")
        rule.onNodeWithText("ВОЙТИ").performClick()
        waitFor { logins == 2 }
        assertEquals(email, session.getEmail())
        assertNotNull(session.getToken())
    }

    @Test
    fun passwordIsResetWithTheCodeFromTheServerLog() {
        // The account is registered directly through the API with a known old password before the
        // screen is shown, so recovery targets an existing address.
        runBlocking { NetworkClient.api.register(AuthRequest(email, "old-secret")) }
        val log = ByteArrayOutputStream()
        val out = System.out
        // Each byte goes both to the original stdout and to the buffer. Console output stays
        // visible, and the buffer can be searched afterwards; the PrintStream autoflushes.
        System.setOut(PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) { out.write(b); log.write(b) }
        }, true))
        var backToLogin = 0
        try {
            rule.setContent { PasswordRecoveryScreen(onBack = {}, onBackToLogin = { backToLogin++ }) }
            rule.onNodeWithText("Email аккаунта").performTextInput(email)
            rule.onNodeWithText("ПОЛУЧИТЬ КОД").performClick()
            waitForText("Код из письма")
        } finally {
            // Restoring in finally keeps later output out of this buffer even when the wait above
            // times out.
            System.setOut(out)
        }
        val code = Regex("reset code for ${Regex.escape(email)}: (\\d+)").find(log.toString())!!.groupValues[1]
        rule.onNodeWithText("Код из письма").performTextInput(code)
        rule.onNodeWithText("Новый пароль").performTextInput("new-secret")
        rule.onNodeWithText("СОХРАНИТЬ И ВОЙТИ").performClick()
        waitFor { backToLogin == 1 }
        // The final check bypasses the UI and signs in through the API with the new password.
        assertTrue(runBlocking { NetworkClient.api.login(AuthRequest(email, "new-secret")).isSuccessful })
    }
}
