/*
 * Renders a combined sign-in and registration form whose email, password and mode live in local
 * Compose state, while loading, error and success come from the view model as collected state
 * flows. The main button sends the typed fields and the mode flag to authenticate. Every edit and
 * every mode switch calls clearError, so a message disappears as soon as the user reacts to it.
 * While loading, the fields and buttons are disabled and the button shows a spinner, which stops a
 * second request from being sent. The success flag reaches onLogin through a keyed effect, not
 * during composition.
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
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norsavia.viewmodel.LoginViewModel

/**
 * Sign-in and registration on one form: the switch below the button picks which call
 * authenticate makes. A successful reply hands over to onLogin once.
 */
@Composable
fun LoginScreen(
    onLogin: () -> Unit,
    onForgotPassword: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    // Plain remember: typed values survive recomposition but not recreation of the activity.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // true means sign-in and false means registration; the flag picks the subtitle, the button
    // label, the switch text, whether the forgot-password link shows, and the third argument to
    // authenticate.
    var isLogin by remember { mutableStateOf(true) }
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val authSuccess by viewModel.authSuccess.collectAsState()

    // Keyed on authSuccess, the effect restarts only when the flag changes, so onLogin runs when
    // it turns true rather than on every recomposition; it runs again if the screen re-enters
    // composition while the flag is still true.
    LaunchedEffect(authSuccess) {
        if (authSuccess) onLogin()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(AppColors.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text("Apiary Voice", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Black, color = AppColors.textPrimary)
            Text(
                if (isLogin) "ВХОД В АККАУНТ" else "РЕГИСТРАЦИЯ",
                style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black, letterSpacing = 2.sp, color = AppColors.textMuted
            )
            Spacer(modifier = Modifier.height(48.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cornerLarge),
                color = AppColors.surface,
                shadowElevation = 8.dp
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    // The banner is composed only while the view model holds a non-null message.
                    errorMessage?.let {
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                            color = AppColors.error.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(cornerSmall)
                        ) {
                            Text(text = it, color = AppColors.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp))
                        }
                    }
                    // Clearing the error on every keystroke hides a stale message as soon as the
                    // user edits the field.
                    OutlinedTextField(
                        value = email, onValueChange = { email = it; viewModel.clearError() },
                        label = { Text("Email") }, modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading, singleLine = true,
                        leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null, tint = AppColors.primary) },
                        shape = RoundedCornerShape(cornerSmall),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AppColors.primary, unfocusedBorderColor = AppColors.cardBorder)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedTextField(
                        value = password, onValueChange = { password = it; viewModel.clearError() },
                        label = { Text("Пароль") }, modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null, tint = AppColors.primary) },
                        shape = RoundedCornerShape(cornerSmall),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = AppColors.primary, unfocusedBorderColor = AppColors.cardBorder)
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                    // The fields go to the view model exactly as typed, with no trimming or checks
                    // in this screen.
                    Button(
                        onClick = { viewModel.authenticate(email, password, isLogin) },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(cornerSmall),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                    ) {
                        // The spinner replaces the label while loading, and the disabled button
                        // blocks repeat taps in the meantime.
                        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                        else Text(if (isLogin) "ВОЙТИ" else "ЗАРЕГИСТРИРОВАТЬСЯ", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // Switching mode keeps the typed email and password but clears the error, so a
                    // message from one mode does not carry over to the other.
                    TextButton(
                        onClick = { isLogin = !isLogin; viewModel.clearError() },
                        modifier = Modifier.fillMaxWidth(), enabled = !isLoading
                    ) {
                        Text(
                            if (isLogin) "Нет аккаунта? Зарегистрироваться" else "Уже есть аккаунт? Войти",
                            color = AppColors.primary, fontWeight = FontWeight.Bold
                        )
                    }
                    // The recovery link is offered only in sign-in mode and is disabled while a
                    // request is running.
                    if (isLogin) {
                        TextButton(onClick = onForgotPassword, modifier = Modifier.fillMaxWidth(), enabled = !isLoading) {
                            Text("Забыли пароль?", color = AppColors.textMuted, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
