/*
 * Drives a two-step password reset in Jetpack Compose. Step 0 takes an email and asks the server
 * to send a code, and step 1 takes that code plus a new password and submits them. All form
 * fields, the current step, the loading flag and the two banner messages are local `remember`
 * state, so they survive recomposition but not removal of the screen from composition. Both
 * requests run in a composition-bound coroutine scope. Each request clears both banners first and
 * sets `isLoading`, which disables every input and button until its `finally` block runs.
 */
package com.norsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.network.ForgotPasswordRequest
import com.norsavia.network.NetworkClient
import com.norsavia.network.ResetPasswordRequest
import kotlinx.coroutines.launch

/**
 * `onBack` is wired only to the bottom text button and can leave from either step. `onBackToLogin`
 * is called only after the server confirms the reset.
 */
@Composable
fun PasswordRecoveryScreen(
    onBack: () -> Unit,
    onBackToLogin: () -> Unit
) {
    var email by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Holds 0 for the email form and 1 for the code-and-password form. The only assignment moves
    // it from 0 to 1 after a successful code request, so the user cannot go back to step 0 inside
    // this screen.
    var step by remember { mutableStateOf(0) }
    // Set true just before a request launches and cleared in `finally`. While true, both action
    // buttons are disabled, which keeps a second tap from firing a parallel request.
    var isLoading by remember { mutableStateOf(false) }
    // A null value hides the banner. Each new request or validation failure replaces the text.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Set only by a successful code request. Because the step-1 branch never writes it, the
    // message stays visible above the code fields until the next request clears it.
    var successMessage by remember { mutableStateOf<String?>(null) }

    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier.fillMaxSize().background(AppColors.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("Восстановление", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Black, color = AppColors.textPrimary)
            Text("СБРОС ПАРОЛЯ", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black, letterSpacing = 2.sp, color = AppColors.textMuted)
            Spacer(modifier = Modifier.height(48.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cornerLarge),
                color = AppColors.surface,
                shadowElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The error banner is drawn above whichever form is active, so the same slot
                    // serves both steps.
                    errorMessage?.let {
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                            color = AppColors.error.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(cornerSmall)
                        ) {
                            Text(text = it, color = AppColors.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
                        }
                    }
                    successMessage?.let {
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                            color = Color(0xFF4CAF50).copy(alpha = 0.1f),
                            shape = RoundedCornerShape(cornerSmall)
                        ) {
                            Text(text = it, color = Color(0xFF2E7D32), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
                        }
                    }

                    // Any `step` value other than 0 shows the code form. Since `step` only ever
                    // holds 0 or 1, this acts as a two-way switch.
                    if (step == 0) {
                        OutlinedTextField(
                            value = email, onValueChange = { email = it },
                            label = { Text("Email аккаунта") }, modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            placeholder = { Text("name@mail.example", color = AppColors.textMuted, fontSize = 14.sp) },
                            leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null, tint = AppColors.primary) },
                            shape = RoundedCornerShape(cornerSmall),
                            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AppColors.primary, unfocusedBorderColor = AppColors.background)
                        )
                        Spacer(modifier = Modifier.height(32.dp))
                        Button(
                            onClick = {
                                if (email.isBlank()) {
                                    // Whitespace-only input such as "   " counts as blank. It
                                    // shows this message and returns from the click handler before
                                    // any loading state is set or any network call is made.
                                    errorMessage = "Введите email"
                                    return@Button
                                }
                                isLoading = true
                                errorMessage = null
                                successMessage = null
                                coroutineScope.launch {
                                    try {
                                        val response = NetworkClient.api.forgotPassword(
                                            ForgotPasswordRequest(email.trim())
                                        )
                                        // Success needs both an HTTP 2xx status and a body whose
                                        // `success` flag is exactly true. A 200 response with
                                        // `success` false or a null body falls through to the
                                        // error branch.
                                        if (response.isSuccessful && response.body()?.success == true) {
                                            // Uses the server's message when the body has one and
                                            // otherwise falls back to the default text. After
                                            // that, the form switches to the code step.
                                            successMessage = response.body()?.message ?: "Код отправлен"
                                            step = 1
                                        } else {
                                            // `errorBody()` carries content only for non-2xx
                                            // responses. For a 200 response whose `success` is
                                            // false it is null, so `contains` yields null and the
                                            // generic server message is chosen.
                                            val errorBody = response.errorBody()?.string()
                                            // The choice is a plain substring test on the raw
                                            // error body. For example, a body reading
                                            // {"error":"not found"} selects the email-check
                                            // message, while an empty body or one without that
                                            // word selects the generic server message.
                                            errorMessage = if (errorBody?.contains("error") == true) {
                                                "Ошибка: проверьте почту"
                                            } else {
                                                "Ошибка сервера"
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Any exception thrown by the call lands here, including
                                        // network failures and body parsing errors, and is shown
                                        // as a connection problem.
                                        errorMessage = "Нет связи с сервером"
                                    } finally {
                                        // Runs on success, failure and exception alike, so the
                                        // inputs and button are always re-enabled once the call
                                        // ends.
                                        isLoading = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            enabled = !isLoading,
                            shape = RoundedCornerShape(cornerSmall),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                        ) {
                            // While loading, the spinner replaces the label. The button stays the
                            // same size because its height is fixed at 56dp.
                            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                            else Text("ПОЛУЧИТЬ КОД", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                        }
                    } else {
                        OutlinedTextField(
                            value = otpCode, onValueChange = { otpCode = it },
                            label = { Text("Код из письма") }, modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            leadingIcon = { Icon(Icons.Filled.Pin, contentDescription = null, tint = AppColors.primary) },
                            shape = RoundedCornerShape(cornerSmall)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        OutlinedTextField(
                            value = newPassword, onValueChange = { newPassword = it },
                            label = { Text("Новый пароль") }, modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            visualTransformation = PasswordVisualTransformation(),
                            leadingIcon = { Icon(Icons.Filled.VpnKey, contentDescription = null, tint = AppColors.primary) },
                            shape = RoundedCornerShape(cornerSmall)
                        )
                        Spacer(modifier = Modifier.height(32.dp))
                        Button(
                            onClick = {
                                if (otpCode.isNotBlank() && newPassword.isNotBlank()) {
                                    isLoading = true
                                    errorMessage = null
                                    successMessage = null
                                    coroutineScope.launch {
                                        try {
                                            // Reuses the email kept from step 0. The code is
                                            // trimmed, but the password is sent exactly as typed,
                                            // so leading or trailing spaces become part of it.
                                            val response = NetworkClient.api.resetPassword(
                                                ResetPasswordRequest(
                                                    email.trim(),
                                                    otpCode.trim(),
                                                    newPassword
                                                )
                                            )
                                            if (response.isSuccessful && response.body()?.success == true) {
                                                // On success the screen leaves immediately through
                                                // the callback. It sets no success banner and does
                                                // not clear the entered fields.
                                                onBackToLogin()
                                            } else {
                                                // Every non-success outcome is shown with this one
                                                // message, whether it is a non-2xx status, a false
                                                // `success` flag or a null body. The error body is
                                                // not inspected here.
                                                errorMessage = "Неверный код или ошибка"
                                            }
                                        } catch (e: Exception) {
                                            errorMessage = "Нет связи с сервером"
                                        } finally {
                                            isLoading = false
                                        }
                                    }
                                } else {
                                    errorMessage = "Заполните все поля"
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            enabled = !isLoading,
                            shape = RoundedCornerShape(cornerSmall),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                        ) {
                            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                            else Text("СОХРАНИТЬ И ВОЙТИ", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    // Disabled while a request runs, so the user cannot leave mid-request through
                    // this button.
                    TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !isLoading) {
                        Text("Вспомнили пароль? Войти", color = AppColors.textMuted, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
