/*
 * Launches the whole app on a private StubServer so a person can look at the result; nothing is
 * asserted. The data file, when start.data names one, seeds the server. The two base-URL
 * properties are set and WorkManager is initialised with a single-thread executor before
 * MainActivity starts, so the app uses both. Once Compose is idle, start prints the semantics
 * tree, may draw the decor view into a bitmap, and stops the server.
 */
package com.norsavia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.Executors
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * The README's start, not a test: the stand-in server (port -Dstart.port, data file -Dstart.data),
 * then MainActivity under Robolectric, this app's host here, with the app pointed at that server.
 * Prints the first screen's text and, where Robolectric draws natively, saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApiaryApplication::class, qualifiers = "h800dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val data = System.getProperty("start.data").orEmpty().takeIf { it.isNotBlank() }
            ?.let { JsonParser.parseString(File(it).readText()).asJsonObject } ?: JsonObject()
        // Port 0, the default, lets the system pick any free port, which root then reports.
        val server = StubServer(System.getProperty("start.port", "0").toInt(), data)
        System.setProperty("norsavia.api.url", server.apiUrl)
        System.setProperty("norsavia.weather.url", server.root)
        println("Stand-in server: ${server.root}")
        // WorkManager.initialize throws IllegalStateException if WorkManager is already
        // initialised, so it runs once here, before the activity starts.
        WorkManager.initialize(ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // The unmerged tree lists every node, so the printout shows each piece of text on the
            // first screen.
            println("First screen:\n" + compose.onRoot(useUnmergedTree = true).printToString())
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory; opening the stream fails if the
                // target folder does not exist.
                val png = File("target/first-screen.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Picture: ${png.absolutePath}")
            }
        }
        server.stop()
    }
}
