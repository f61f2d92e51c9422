/*
 * Validates an email and password, then signs in or registers through the network API, exposing
 * loading, error text and success as StateFlows. authenticate checks the input synchronously and
 * then launches a coroutine in viewModelScope. On a successful response with a token, it stores
 * the token, email and optional apiary id in SessionManager and hands the token to NetworkClient
 * before flagging success. Error text comes from the server's "error" field when present,
 * otherwise from a message chosen by HTTP status.
 */
package com.norsavia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norsavia.network.AuthRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager.getInstance(application)
    private val api = NetworkClient.api

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _authSuccess = MutableStateFlow(false)
    val authSuccess: StateFlow<Boolean> = _authSuccess.asStateFlow()

    /**
     * Only trims surrounding whitespace; the email's letter case is kept as typed.
     */
    private fun sanitizeEmail(email: String): String = email.trim()

    private fun isValidEmail(email: String): Boolean =
        email.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[a-zA-Z]{2,}$"))

    fun authenticate(rawEmail: String, password: String, isLogin: Boolean) {
        val email = sanitizeEmail(rawEmail)
        // Validation failures return before isLoading changes, so no request starts and the
        // loading flag stays false.
        if (email.isBlank() || password.isBlank()) {
            _errorMessage.value = "Заполните все поля"
            return
        }
        if (!isValidEmail(email)) {
            _errorMessage.value = "Неверный формат электронной почты"
            return
        }

        _isLoading.value = true
        // Clears any earlier error so stale text is not shown while the new request runs.
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val request = AuthRequest(email, password)
                val response = if (isLogin) {
                    api.login(request)
                } else {
                    api.register(request)
                }

                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx response still counts as failure unless the body reports success and
                    // carries a token.
                    if (body != null && body.success && body.token != null) {
                        sessionManager.saveToken(body.token)
                        // The session data is stored before authSuccess flips, so observers
                        // reacting to success find it already saved.
                        NetworkClient.setToken(body.token)
                        sessionManager.saveEmail(email)
                        body.apiaryId?.let { sessionManager.saveApiaryId(it) }
                        _authSuccess.value = true
                    } else {
                        _errorMessage.value = body?.message ?: "Ошибка авторизации"
                    }
                } else {
                    // Fallback text by status; e.g. 401 gives a wrong-credentials message for
                    // login but an invalid-request message for register, and 500 gives the generic
                    // server-error text with the code.
                    val errorMsg = when (response.code()) {
                        401 -> if (isLogin) "Неверный email или пароль" else "Недействительный запрос"
                        409 -> "Пользователь с таким email уже зарегистрирован"
                        400 -> "Некорректные данные"
                        else -> "Ошибка сервера: ${response.code()}"
                    }
                    try {
                        val body = response.errorBody()?.string()
                        if (!body.isNullOrBlank()) {
                            val json = JSONObject(body)
                            // When the body has no "error" key, the status-based message is used
                            // instead.
                            val msg: String? = json.optString("error", null)
                            if (msg != null) _errorMessage.value = msg
                            else _errorMessage.value = errorMsg
                        } else _errorMessage.value = errorMsg
                    } catch (_: Exception) {
                        _errorMessage.value = errorMsg
                    }
                }
            } catch (e: Exception) {
                _errorMessage.value = "Нет связи с сервером. Проверьте интернет."
            } finally {
                // Runs after success, failure or exception, so the loading flag does not stay true
                // once a request has started.
                _isLoading.value = false
            }
        }
    }

    /**
     * Only clears the error; authSuccess and isLoading keep their values.
     */
    fun clearError() { _errorMessage.value = null }
}
