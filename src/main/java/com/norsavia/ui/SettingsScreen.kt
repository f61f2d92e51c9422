package com.norsavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.network.NetworkClient
import com.norsavia.network.SessionManager
import com.norsavia.network.SubscriptionStatusResponse
import com.norsavia.network.VersionCheckResponse
import com.norsavia.viewmodel.ApiaryViewModel

// Settings page; requests the subscription status once when first shown.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: ApiaryViewModel,
    onBack: () -> Unit,
    onSetLocation: () -> Unit,
    onItem2: () -> Unit = {},
    onItem3: () -> Unit = {},
    onItem4: () -> Unit = {},
    onLogout: () -> Unit
) {
    // Tied to this composition, so coroutines launched here are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val showLogoutDialog = remember { mutableStateOf(false) }
    // Holds the key of the support dialog to show; an empty string means no dialog. Keys other
    // than "telegram", "email", "faq" and "secret" open a dialog with an empty title and text.
    val showSupportDialog = remember { mutableStateOf("") }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Remembered so the SessionManager lookup runs once instead of on every recomposition.
    val sessionManager = remember { SessionManager.getInstance(context) }
    // Read once on first composition; a later change to the stored email is not seen until the
    // screen is recreated. When no email is stored, a prompt to log in again is shown instead.
    val userEmail = remember { sessionManager.getEmail() ?: "Перелогиньтесь" }
    var subscriptionInfo by remember { mutableStateOf<SubscriptionStatusResponse?>(null) }
    var isCheckingVersion by remember { mutableStateOf(false) }
    var versionInfo by remember { mutableStateOf<VersionCheckResponse?>(null) }
    var updateUrl by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition and is cancelled if
    // the screen leaves first.
    LaunchedEffect(Unit) {
        try {
            val response = NetworkClient.api.getSubscriptionStatus()
            // A non-successful response, a null body or a thrown exception all leave
            // subscriptionInfo as null.
            if (response.isSuccessful) subscriptionInfo = response.body()
        } catch (e: Exception) { e.printStackTrace() }
    }

    // The Scaffold padding is applied before the 20dp horizontal padding so the content starts
    // below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", color = AppColors.onSurface, fontSize = 20.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.surface
                )
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top
        ) {
            SettingsGroup(email = userEmail)
            Text("© 2026 NorsaVia", fontSize = 11.sp, color = AppColors.onSurfaceVariant, modifier = Modifier.padding(bottom = 24.dp))
            Spacer(modifier = Modifier.height(16.dp))
        }

        if (showLogoutDialog.value) {
            // Confirming stops the recording service, then clears the stored session, then calls
            // onLogout, in that order. Dismissing only hides the dialog.
            AlertDialog(
                onDismissRequest = { showLogoutDialog.value = false },
                title = { Text("Выйти из аккаунта?", fontWeight = FontWeight.SemiBold, color = AppColors.onSurface) },
                text = { Text("Вы уверены, что хотите выйти?", color = AppColors.onSurfaceVariant) },
                confirmButton = {
                    TextButton(onClick = { com.norsavia.utils.stopRecordingService(context); com.norsavia.network.SessionManager.getInstance(context).clear(); onLogout() }) {
                        Text("Выйти", color = Color(0xFFEF5350), fontWeight = FontWeight.SemiBold)
                    }
                },
                dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text("Отмена", color = AppColors.onSurfaceVariant) } },
                containerColor = AppColors.surface
            )
        }

        // Both closing the dialog and dismissing it reset the key to "", which hides it.
        if (showSupportDialog.value.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = { showSupportDialog.value = "" },
                title = {
                    Text(
                        when (showSupportDialog.value) {
                            "telegram" -> "Telegram поддержка"
                            "email" -> "Email поддержка"
                            "faq" -> "Частые вопросы"
                            "secret" -> "✨ Секретное сообщение"
                            else -> ""
                        }, fontWeight = FontWeight.SemiBold, color = AppColors.onSurface)
                },
                text = {
                    Text(
                        when (showSupportDialog.value) {
                            "telegram" -> "Напишите нам в Telegram: @example_user\nМы поможем вам в любое время."
                            "email" -> "Отправляйте письма на: example_user@mail.example\nВремя ответа до 24 часов."
                            "faq" -> "1. Как записать голос?\nНажмите большую кнопку записи на главной.\n\n2. Как получить отчёт?\nОтчёты отправляются на e-mail автоматически.\n\n3. Как настроить уведомления?\nПерейдите в Настройки -> Уведомления -> Время напоминания.\n\n4. Как изменить адрес дома?\nНастройки -> Дом и точка сбора -> Указать адрес точки сбора."
                            "secret" -> "🎉 Вы нашли пасхалку! 🍯\n\n«Пчёлы трудятся, правительство курит»\n\nСделано с любовью к пчёлам и технологиям!"
                            else -> ""
                        }, color = AppColors.onSurfaceVariant)
                },
                confirmButton = { TextButton(onClick = { showSupportDialog.value = "" }) { Text("Закрыть", color = AppColors.primary, fontWeight = FontWeight.SemiBold) } },
                containerColor = AppColors.surface
            )
        }
    }
}
