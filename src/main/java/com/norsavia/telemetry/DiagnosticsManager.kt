/*
 * Runs four independent checks on the IO dispatcher and returns one DiagnosticItem per check,
 * always in the same order: server health, microphone permission, saved login token, then free
 * internal storage. Each item holds a label, a pass flag and a detail text. Only the network call
 * is wrapped in try/catch, so a connection failure becomes a failed item instead of aborting the
 * other checks.
 */
package com.norsavia.telemetry

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DiagnosticsManager {
    suspend fun runDiagnostics(context: Context): List<DiagnosticItem> = withContext(Dispatchers.IO) {
        val list = mutableListOf<DiagnosticItem>()
        
        // 1. Сеть / SSL
        try {
            val response = NetworkClient.api.checkHealth()
            // A successful HTTP status is not enough: the body's success field must be exactly
            // true, so a missing body counts as a failure.
            if (response.isSuccessful && response.body()?.success == true) {
                list.add(DiagnosticItem("Связь с сервером SSL", true, "ОК (api.service-host.example)"))
            } else {
                list.add(DiagnosticItem("Связь с сервером SSL", false, "Ошибка ответа сервера: [${response.code()}]"))
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout or an SSL error, is reported here. When the
            // exception has no message, the detail falls back to its class name.
            list.add(DiagnosticItem("Связь с сервером SSL", false, "Нет связи: ${e.localizedMessage ?: e.javaClass.simpleName}"))
        }

        // 2. Доступ к микрофону
        val hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (hasMic) {
            list.add(DiagnosticItem("Доступ к микрофону", true, "Разрешение предоставлено"))
        } else {
            list.add(DiagnosticItem("Доступ к микрофону", false, "Разрешение отсутствует"))
        }

        // 3. Авторизация (Токен)
        val sm = SessionManager.getInstance(context)
        val token = sm.getToken()
        val email = sm.getEmail()
        // A null or blank token fails the check. A missing email still passes, and a fixed label
        // is shown instead of the address.
        if (!token.isNullOrBlank()) {
            list.add(DiagnosticItem("Авторизация", true, "Вход выполнен (${email ?: "Пчеловод"})"))
        } else {
            list.add(DiagnosticItem("Авторизация", false, "Токен не найден — требуется вход"))
        }

        // 4. Память устройства
        val freeMb = context.filesDir.freeSpace / (1024 * 1024)
        // freeSpace is divided by 1,048,576 with integer division, so 52,428,799 bytes gives 49 MB
        // and fails. The threshold is strictly greater than 50, so exactly 50 MB also fails.
        if (freeMb > 50) {
            list.add(DiagnosticItem("Память устройства", true, "Свободно $freeMb МБ"))
        } else {
            list.add(DiagnosticItem("Память устройства", false, "Мало памяти: $freeMb МБ"))
        }

        return@withContext list
    }
}
