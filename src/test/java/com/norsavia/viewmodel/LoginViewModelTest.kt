/*
 * Checks LoginViewModel's register, login and wrong-password paths against the shared StubServer.
 * Each test instance uses an email based on nanoTime, so users registered by earlier tests never
 * clash, and setUp clears the session. authenticate builds a new view model, starts the call, then
 * pumps the main looper until isLoading turns false, so the assertions read settled state.
 */
package com.norsavia.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norsavia.network.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val session get() = SessionManager.getInstance(app)
    private val email = "user${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        StubServer.shared
        session.clearSession()
    }

    private fun authenticate(password: String, isLogin: Boolean) = LoginViewModel(app).apply {
        authenticate(email, password, isLogin)
        val end = System.currentTimeMillis() + 10_000
        // After 10 seconds the loop stops without failing, and the assertions then see whatever
        // state the view model has reached.
        while (isLoading.value && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun registerThenLoginStoresToken() {
        assertTrue(authenticate("secret1", isLogin = false).authSuccess.value)
        // Clearing the session makes the login below store a token and email of its own.
        session.clearSession()

        val vm = authenticate("secret1", isLogin = true)
        assertTrue(vm.authSuccess.value)
        assertNull(vm.errorMessage.value)
        assertNotNull(session.getToken())
        assertEquals(email, session.getEmail())
    }

    @Test
    fun wrongPasswordShowsError() {
        authenticate("secret1", isLogin = false)
        session.clearSession()

        val vm = authenticate("wrong", isLogin = true)
        assertEquals("Неверный email или пароль", vm.errorMessage.value)
        assertFalse(vm.authSuccess.value)
        assertNull(session.getToken())
    }
}
