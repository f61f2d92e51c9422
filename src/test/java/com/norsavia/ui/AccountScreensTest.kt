/*
 * Checks the subscription and partner dashboard screens against StubServer, signed in with a newly
 * registered account. Each test renders one screen in a bare ComponentActivity and waits for text
 * that only appears once the screen's server calls have returned. The last test clears the session
 * first, so the same screen has to show its error state instead.
 */
package com.norsavia.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.norsavia.network.AuthRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Subscriptions and the partner dashboard against the stand-in billing (never paid). */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Hosts composables directly in a plain ComponentActivity; each test sets its own content.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun signIn() {
        StubServer.shared
        NetworkClient.init(app)
        // A unique e-mail per test gives a fresh account on the shared server.
        val token = runBlocking { NetworkClient.api.register(AuthRequest("acc${System.nanoTime()}@example.com", "secret")).body()!!.token!! }
        SessionManager.getInstance(app).saveToken(token)
    }

    /**
     * Matches by substring, idling the main looper on every poll, and fails after 20 s.
     */
    private fun shown(text: String) = compose.waitUntil(text, 20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun subscriptionsShowUnpaidPlanRefusePromoAndOpenThePaymentPage() {
        compose.setContent { SubscriptionsScreen(onBack = {}) }
        shown("Текущий тариф: Базовый (Бесплатный период)")
        // The screen has a single text field, which `onNode` requires to match exactly once.
        compose.onNode(hasSetTextAction()).performTextInput("vip1000")
        compose.onNodeWithText("ПРИМЕНИТЬ").performClick()
        shown("Промокод не найден")
        // Scrolled into view first, as the button may lie below the visible area.
        compose.onNodeWithText("ВЫБРАТЬ ТАРИФ (3000 ₽)").performScrollTo().performClick()
        var opened: Intent? = null
        // The payment page opens as an activity start, which arrives asynchronously, so it is
        // polled for.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); opened = shadowOf(app).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The payment link points at the server root followed by `pay/`.
        assertTrue(opened!!.dataString!!.startsWith("${StubServer.shared.root}pay/"))
    }

    @Test
    fun partnerDashboardShowsReferralLinkAndItsQrCode() {
        compose.setContent { PartnerDashboardScreen(onBack = {}) }
        shown("ВАША РЕФЕРАЛЬНАЯ ССЫЛКА:")
        compose.onNodeWithText("https://partner-portal.example/ref/VIP").assertExists()
        compose.onNodeWithContentDescription("Реферальный QR-код").assertExists()
    }

    @Test
    fun partnerDashboardSaysWhenItsDataCannotBeHad() {
        // Without a token the partner data request cannot succeed.
        SessionManager.getInstance(app).clearSession()
        compose.setContent { PartnerDashboardScreen(onBack = {}) }
        shown("Не удалось загрузить данные партнёра")
        // On failure neither the link nor its QR code is rendered.
        compose.onNodeWithText("https://partner-portal.example/ref/VIP").assertDoesNotExist()
        compose.onNodeWithContentDescription("Реферальный QR-код").assertDoesNotExist()
    }
}
