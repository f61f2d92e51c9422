/*
 * Saves a report of any uncaught exception to a file and uploads it on a later start. init puts a
 * new default handler in front of the previous one, so the report is written before the app dies
 * as it normally would. It then sends any report left from an earlier crash. The file
 * unsent_crash.json links the two halves: handleCrash writes it, and sendSavedCrashReport reads it
 * and deletes it only after the server accepts it.
 */
package com.norsavia.telemetry

import android.content.Context
import android.os.Build
import android.util.Log
import com.norsavia.network.CrashReportRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CrashHandler {

    fun init(context: Context) {
        // Captured before it is replaced, so the earlier handler can still be called after the
        // report is saved.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                handleCrash(context, throwable)
            } catch (e: Exception) {
                Log.e("CrashHandler", "Error handling crash", e)
            } finally {
                // On laisse l'application crasher normalement après avoir sauvé le rapport
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }

        // On vérifie s'il y a un rapport en attente à envoyer
        sendSavedCrashReport(context)
    }

    private fun handleCrash(context: Context, throwable: Throwable) {
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val stackTrace = sw.toString()
        val errorMessage = throwable.localizedMessage ?: throwable.javaClass.simpleName
        val deviceInfo = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), Model: ${Build.MANUFACTURER} ${Build.MODEL}"

        // Récupérer l'e-mail de l'utilisateur (vide si absent)
        val userId = SessionManager.getInstance(context).getEmail() ?: ""

        val crashFile = File(context.filesDir, "unsent_crash.json")

        // Écriture d'un petit JSON à la main
        val jsonReport = """
            {
                "userId": "$userId",
                "appVersion": "2.0.0",
                "deviceInfo": "$deviceInfo",
                "errorMessage": "${errorMessage.replace("\"", "'")}",
                "stackTrace": "${stackTrace.take(2000).replace("\n", "\\n").replace("\"", "'")}"
            }
        """.trimIndent()

        try {
            crashFile.writeText(jsonReport)
        } catch (e: Exception) {
            Log.e("CrashHandler", "Failed to save crash log", e)
        }
    }

    fun sendSavedCrashReport(context: Context) {
        val crashFile = File(context.filesDir, "unsent_crash.json")
        if (!crashFile.exists()) return

        // On lance un coroutine pour envoyer le rapport de manière asynchrone
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionManager = SessionManager.getInstance(context)
                val userId = sessionManager.getEmail()
                val deviceInfo = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), Model: ${Build.MANUFACTURER} ${Build.MODEL}"

                val reportJson = crashFile.readText()
                // An empty file is left in place, not deleted.
                if (reportJson.isBlank()) return@launch

                // The whole saved JSON travels in the stackTrace field, cut to 3000 characters.
                // The user and device fields are read fresh from the current run.
                val request = CrashReportRequest(
                    userId = userId,
                    appVersion = "2.0.0",
                    deviceInfo = deviceInfo,
                    errorMessage = "Locally saved crash report",
                    stackTrace = reportJson.take(3000)
                )

                val response = NetworkClient.api.sendCrashReport(request)
                if (response.isSuccessful) {
                    // Deleted only on success; an error response or an exception leaves the file
                    // for the next call to init.
                    crashFile.delete()
                    Log.i("CrashHandler", "✓ Crash report sent to server successfully")
                }
            } catch (e: Exception) {
                Log.e("CrashHandler", "Could not send saved crash report", e)
            }
        }
    }
}
