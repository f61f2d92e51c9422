/*
 * Builds the settings screen in Jetpack Compose. SettingsScreen creates the screen-level state
 * (dialog flags, profile fields, feedback text, subscription and version-check results) with
 * remember and passes each MutableState holder down to SettingsScreenContent.
 * SettingsScreenContent lays the cards out in one scrolling column, and each card reads and writes
 * those holders directly, so a write anywhere recomposes every reader. Network calls go through
 * NetworkClient.api inside coroutines, started either by a LaunchedEffect or by click handlers on
 * the remembered scope, and their results are written back into the same holders. Sign-out clears
 * the stored session and the client token before calling the caller's onLogout.
 */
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
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import com.norsavia.data.OnboardingManager
import kotlinx.coroutines.CoroutineScope
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.core.net.toUri
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Place
import com.norsavia.network.FeedbackSubmitRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.width
import com.norsavia.telemetry.DiagnosticItem
import androidx.compose.foundation.background
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.style.TextDecoration

// Settings page; requests the subscription status once when first shown.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: ApiaryViewModel,
    onBack: () -> Unit,
    onLocationPicker: () -> Unit,
    onSubscriptions: () -> Unit = {},
    onPartnerDashboard: () -> Unit = {},
    onApiaryPassport: () -> Unit = {},
    onLogout: () -> Unit
) {
    // Coroutines launched from this scope (the version check, the feedback send and the
    // diagnostics run) are tied to this composable and are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Logout confirmation flag. The sign-out button in the content sets it, and dismissing or
    // cancelling the dialog clears it.
    val showLogoutDialog = remember { mutableStateOf(false) }
    // Holds a key naming which support dialog to show, and an empty string means no dialog. The
    // help row sets "faq" and the contact row sets "telegram"; the when blocks below map each key
    // to a title and a body.
    val showSupportDialog = remember { mutableStateOf("") }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Wrapped in remember so getInstance runs once per composition of this screen rather than on
    // every recomposition.
    val sessionManager = remember { SessionManager.getInstance(context) }
    // Read once per composition. When no e-mail is stored, the re-login prompt text takes its
    // place, and AccountSection compares against this exact literal to switch colours and hide the
    // copy button, so both places must change together.
    val userEmail = remember { sessionManager.getEmail() ?: "Перелогиньтесь" }
    // Stays null until the request in the LaunchedEffect succeeds. While it is null, the plan card
    // treats the user as non-VIP.
    val subscriptionInfo = remember { mutableStateOf<SubscriptionStatusResponse?>(null) }
    // isCheckingVersion disables the check button while a request runs, versionInfo keeps the last
    // response, and updateStatus holds the status line; all three outlive recompositions of
    // UpdateSection.
    val isCheckingVersion = remember { mutableStateOf(false) }
    val versionInfo = remember { mutableStateOf<VersionCheckResponse?>(null) }
    val updateStatus = remember { mutableStateOf<String?>(null) }
    // Fields of the profile card and the feedback text, kept while the screen is shown.
    val nameState = remember { mutableStateOf("") }
    val phoneState = remember { mutableStateOf("") }
    val addressState = remember { mutableStateOf("") }
    val feedbackText = remember { mutableStateOf("") }

    // The key never changes, so recomposition does not rerun this block. It runs again only if the
    // screen leaves composition and is composed anew.
    LaunchedEffect(Unit) {
        try {
            // On a non-successful response the holder keeps its previous value. Any exception is
            // printed and swallowed, so a network failure leaves the plan card in its non-admin
            // state.
            val response = NetworkClient.api.getSubscriptionStatus()
            // A successful response can still carry a null body, in which case the holder is set
            // to null.
            if (response.isSuccessful) setSubscriptionStatus(subscriptionInfo, response.body())
        } catch (e: Exception) { e.printStackTrace() }
    }

    // The Scaffold's content padding keeps the column clear of the top bar. The column applies it
    // before adding its own 20dp horizontal inset.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", color = AppColors.onSurface, fontSize = 20.sp) }
                },
                actions = {
                    IconButton(onClick = onLocationPicker) { Icon(Icons.Default.Place, "Местоположение пасеки", tint = AppColors.primary) }
                    IconButton(onClick = onApiaryPassport) { Icon(Icons.Default.Assignment, "Паспорт пасеки", tint = AppColors.primary) }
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
            // Every screen-level value is passed as a MutableState, so the child cards write
            // straight into this screen's state. The inner padding is zero because this column
            // already applied the Scaffold padding.
            SettingsScreenContent(
                email = userEmail, onManageClick = onPartnerDashboard, onUpgradeClick = onSubscriptions,
                onHelpClick = { showSupportDialog.value = "faq" }, onContactClick = { showSupportDialog.value = "telegram" },
                onSignOutClick = { showLogoutDialog.value = true }, context = context, scope = scope,
                nameState = nameState, phoneState = phoneState, addressState = addressState,
                subscriptionState = subscriptionInfo, handler = uriHandler, feedbackText = feedbackText,
                padding = PaddingValues(0.dp), isCheckingVersion = isCheckingVersion, versionInfo = versionInfo,
                updateStatus = updateStatus
            )
            Text("© 2026 NorsaVia", fontSize = 11.sp, color = AppColors.onSurfaceVariant, modifier = Modifier.padding(bottom = 24.dp))
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Confirming runs a fixed order: the recording service is stopped first, and then signOut
        // clears the session, drops the token and calls onLogout.
        if (showLogoutDialog.value) {
            AlertDialog(
                onDismissRequest = { showLogoutDialog.value = false },
                title = { Text("Выйти из аккаунта?", fontWeight = FontWeight.SemiBold, color = AppColors.onSurface) },
                text = { Text("Вы уверены, что хотите выйти?", color = AppColors.onSurfaceVariant) },
                confirmButton = {
                    TextButton(onClick = { com.norsavia.utils.stopRecordingService(context); signOut(context, onLogout) }) {
                        Text("Выйти", color = Color(0xFFEF5350), fontWeight = FontWeight.SemiBold)
                    }
                },
                dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text("Отмена", color = AppColors.onSurfaceVariant) } },
                containerColor = AppColors.surface
            )
        }

        // Any non-empty key shows the dialog, and a key with no branch gets an empty title and
        // body. Both dismissing and the close button reset the key to the empty string.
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

/**
 * Draws every card of the screen from the passed-in holders. Only the theme flag and the
 * diagnostics state are created here with remember. From top to bottom the order is: profile,
 * plan, account, ambassador link, help, contact, theme, update, diagnostics, feedback, then the
 * sign-out button.
 */
@Composable
private fun SettingsScreenContent(
    email: String,
    onManageClick: () -> Unit,
    onUpgradeClick: () -> Unit,
    onHelpClick: () -> Unit,
    onContactClick: () -> Unit,
    onSignOutClick: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    addressState: MutableState<String>,
    subscriptionState: MutableState<SubscriptionStatusResponse?>,
    handler: UriHandler,
    feedbackText: MutableState<String>,
    padding: PaddingValues,
    isCheckingVersion: MutableState<Boolean>,
    versionInfo: MutableState<VersionCheckResponse?>,
    updateStatus: MutableState<String?>
) {
    // Padding is applied before verticalScroll, so the insets stay fixed while the cards scroll
    // inside them. spacedBy gives a 16dp gap between the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // –ü—Ä–æ—Ñ–∏–ª—å –ø–æ–ª—å–∑–æ–≤–∞—Ç–µ–ª—è
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            // Typing writes straight into the three screen-level holders. Nothing in this card
            // stores or sends the values.
            profileCard(scope, nameState, phoneState, addressState, context)
        }
        
        // –ü—Ä–æ–≤–µ—Ä–∫–∞ –Ω–∞ –∞–¥–º–∏–Ω–∞
        val currentSubscription = subscriptionState.value
        // True when the subscription response has isVip true, or when the lowercased e-mail equals
        // a fixed address. Example: with the response still null and any other e-mail, the result
        // is false, so tapping the plan card calls onUpgradeClick. The "== true" comparison keeps
        // a null response from counting as VIP.
        val currentIsAdmin = currentSubscription?.isVip == true || email.lowercase() == "owner@mail.example"
        
        // –£–ø—Ä–∞–≤–ª–µ–Ω–∏–µ –ø–æ–¥–ø–∏—Å–∫–æ–π/–ê–¥–º–∏–Ω
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { invokeIfTrue(currentIsAdmin, onManageClick, onUpgradeClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            border = BorderStroke(
                width = 2.dp,
                color = if (currentIsAdmin) Color(0xFFFFD700) else AppColors.primary
            )
        ) {
            // Receives the same admin flag and both callbacks that the card's own click handler
            // uses.
            PlanOption(currentIsAdmin, onManageClick, onUpgradeClick)
        }
        
        // –ò–Ω—Ñ–æ—Ä–º–∞—Ü–∏—è –æ –ø–æ–¥–ø–∏—Å–∫–µ
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            // Shows either the stored e-mail or the re-login prompt, whichever userEmail resolved
            // to.
            AccountSection(email, context)
        }
        
        // Tapping this card always calls onManageClick whatever the admin flag is, unlike the plan
        // card above, which branches on it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { runManageClick(onManageClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            manageRow()
        }
        
        // onHelpClick sets the support dialog key to "faq" in SettingsScreen.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { runHelpClick(onHelpClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            helpRow()
        }

        // onContactClick sets the support dialog key to "telegram" in SettingsScreen.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { runContactClick(onContactClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            contactRow()
        }

        // Dark/Light mode toggle
        val isDarkModeState = remember { mutableStateOf(AppColors.isDarkMode) }
        // The theme flag on the line above is seeded once from AppColors.isDarkMode when first
        // composed. ThemeSection then writes each choice to that flag, to AppColors and to this
        // manager.
        val onboardingManager = remember { OnboardingManager.getInstance(context) }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            // The flag drives only the highlighting of the two tiles. The stored preference goes
            // through the manager.
            ThemeSection(onboardingManager, isDarkModeState)
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            // Gets the screen-level holders, so the last result and the status line stay while the
            // screen stays composed.
            UpdateSection(scope, context, isCheckingVersion, versionInfo, updateStatus)
        }

        // –¢–∞–±–ª–∏—Ü–∞ —Å–æ—Å—Ç–æ—è–Ω–∏–π –ø—á–µ–ª–æ–≤–æ–¥—Å—Ç–≤–∞
        val diagnosticItems = remember { mutableStateOf<List<DiagnosticItem>?>(null) }
        // The running flag and the results are held here and passed down. They keep their values
        // across recompositions for as long as this column stays composed.
        val isRunningDiagnostics = remember { mutableStateOf(false) }
        // diagnosticItems stays null until a run produces a list, and the section shows results
        // only when it is non-null.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            // onDiagnosticsClick receives both holders, and the button stays disabled while the
            // running flag is true.
            DiagnosticsSection(scope, context, isRunningDiagnostics, diagnosticItems)
        }

        // –ü–æ–¥–≤–∞–ª –Ω–∞—Å—Ç—Ä–æ–µ–∫
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            // The e-mail is passed as the contact sent with the feedback request. When no e-mail
            // is stored, this is the re-login prompt text.
            FeedbackSection(handler, context, scope, feedbackText, email)
        }
        
        // –ö–Ω–æ–ø–∫–∞ –≤—ã—Ö–æ–¥–∞
        Button(
            onClick = onSignOutClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(cornerSmall),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppColors.error.copy(alpha = 0.1f),
                contentColor = AppColors.error
            )
        ) {
            // One line with an ellipsis and no soft wrap keeps the label inside the 48dp-high
            // button on narrow screens.
            Text(
                "–í—ã–π—Ç–∏ –∏–∑ –∞–∫–∫–∞—É–Ω—Ç–∞",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}

/**
 * Version-check block that makes the request inline. A click sets the loading flag, clears the
 * message and launches checkVersion. A success stores the body and adds the "up to date" message
 * only when hasUpdate is false, while an HTTP failure sets the connection message. Either branch
 * then clears the loading flag. An available update shows the green card rendered by
 * updateContent.
 */
@Composable fun primarySettingsContent(scope: CoroutineScope, isLoading: MutableState<Boolean>, updateMsg: MutableState<String?>, versionInfo: MutableState<VersionCheckResponse?>, context: Context) {
    Column(modifier = Modifier.padding(16.dp)) {
        // ── VERSION CHECK ──────────────────────────────────────────────────
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("🔄 ОБНОВЛЕНИЕ ПРИЛОЖЕНИЯ", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black, color = AppColors.primary)
                Text("Версия 2.0.2 (Текущая)", style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
            }
            // Loading is set before launch, so the button is disabled on the same frame and a
            // second tap cannot start another request.
            val onUpdateClick: () -> Unit = {
                isLoading.setLoading(true)
                updateMsg.setUpdateMsg(null)
                scope.launch {
                    val response = NetworkClient.api.checkVersion()
                    if (response.isSuccessful) {
                        versionInfo.setVersionInfo(response.body())
                        // Compares with false rather than using negation. With a null body the
                        // left side is null, so neither the "up to date" message nor the update
                        // card appears.
                        if (versionInfo.value?.hasUpdate == false) {
                            updateMsg.setUpdateMsg("У вас актуальная версия приложения.")
                        }
                    } else {
                        updateMsg.setUpdateMsg("Не удалось подключиться к серверу обновлений.")
                    }
                    // Reached after either branch, so the button re-enables and the spinner gives
                    // way to the label.
                    isLoading.setLoading(false)
                }
            }
            Button(
                onClick = onUpdateClick,
                enabled = !isLoading.value,
                shape = RoundedCornerShape(cornerSmall),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.primary.copy(alpha = 0.15f),
                    contentColor = AppColors.primary),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // The spinner replaces the label while loading, and the button is disabled at the
                // same time through enabled.
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AppColors.primary, strokeWidth = 2.dp)
                } else {
                    Text("ПРОВЕРИТЬ", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // The message shows unless the stored response reports an update. Example: a failed
        // request while an earlier response with hasUpdate true is still stored keeps the message
        // hidden and leaves the old card on screen.
        if (updateMsg.value != null && versionInfo.value?.hasUpdate != true) {
            Spacer(Modifier.height(8.dp))
            Text(updateMsg.value!!, style = MaterialTheme.typography.bodySmall, color = AppColors.textMuted)
        }

        // Checks for non-null first, so the !! on the same line cannot throw.
        if (versionInfo.value != null && versionInfo.value!!.hasUpdate) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cornerSmall),
                color = Color(0xFF4CAF50).copy(alpha = 0.12f)
            ) {
                // Called only behind the check above, which meets updateContent's precondition
                // that the holder is non-null.
                updateContent(context, versionInfo)
            }
        }
    }
}

/**
 * Each of these three extensions only assigns value. The write is what triggers recomposition in
 * every composable that reads the holder.
 */
private fun MutableState<Boolean>.setLoading(v: Boolean) { value = v }

private fun MutableState<String?>.setUpdateMsg(v: String?) { value = v }

private fun MutableState<VersionCheckResponse?>.setVersionInfo(v: VersionCheckResponse?) { value = v }

/**
 * Precondition: versionInfo.value is non-null. Every !! in this function throws otherwise, which
 * is why callers check the holder before composing it.
 */
@Composable
private fun updateContent(context: Context, versionInfo: MutableState<VersionCheckResponse?>) {
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        Text(
            "✨ ДОСТУПНА НОВАЯ ВЕРСИЯ: ${versionInfo.value!!.latestVersionName}",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black,
            color = Color(0xFF2E7D32)
        )

        // Release notes appear only when they are neither null nor empty, and the spacer is added
        // only together with them.
        if (!versionInfo.value!!.releaseNotes.isNullOrEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                versionInfo.value!!.releaseNotes!!,
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.textPrimary.copy(alpha = 0.9f)
            )
        }

        // isNullOrBlank means a URL that is only whitespace hides the download button, the same as
        // a missing one.
        if (!versionInfo.value!!.downloadUrl.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            // remember is keyed on the state holder object and not on its value, so the Intent is
            // rebuilt only when a different holder is passed in, not when the holder's response
            // changes.
            val downloadIntent = remember(versionInfo) {
                Intent(
                    Intent.ACTION_VIEW,
                    versionInfo.value!!.downloadUrl!!.toUri()
                )
            }
            val updateButtonColors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            // ACTION_VIEW on the URI lets the system pick an app that can open the download link.
            val onUpdateSelect = { context.startActivity(downloadIntent) }
            Button(
                onClick = onUpdateSelect,
                shape = RoundedCornerShape(cornerSmall),
                colors = updateButtonColors,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("СКАЧАТЬ ОБНОВЛЕНИЕ", fontWeight = FontWeight.ExtraBold, color = Color.White)
            }
        }
    }
}

/**
 * Shows the QR label when isQr is true and the pay label otherwise. The RowScope receiver limits
 * calls to Row-scoped content such as a Button body.
 */
@Composable
private fun RowScope.SettingsButtonLabel(isQr: Boolean) {
    Text(if (isQr) "QR-КОД" else "ОПЛАТИТЬ", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
}

// status holds either the account e-mail or the re-login prompt
@Composable
private fun AccountSection(status: String, context: Context) {
    // The status is compared three times with the exact re-login literal used in SettingsScreen. A
    // match colours the icon and the text with the error colour and hides the copy button.
    Column(modifier = Modifier.padding(16.dp)) {
        Text("👤 АККАУНТ", modifier = Modifier.padding(bottom = 8.dp), color = AppColors.primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.Email, 
                    contentDescription = null, 
                    modifier = Modifier.size(20.dp),
                    tint = if (status == "Перелогиньтесь") AppColors.error else AppColors.textSecondary
                )
                Column {
                    Text("Электронная почта", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Text(
                        status, 
                        color = if (status == "Перелогиньтесь") AppColors.error else AppColors.textPrimary, 
                        fontWeight = FontWeight.Bold, 
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            
            if (status != "Перелогиньтесь") {
                val clipboardManager = LocalClipboardManager.current
                // Copies the shown e-mail as plain text and confirms with a short toast. This
                // button exists only when a real e-mail is stored.
                IconButton(onClick = { 
                    clipboardManager.setText(AnnotatedString(status))
                    Toast.makeText(context, "Email скопирован", Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Outlined.ContentCopy, "Copy", tint = AppColors.textSecondary)
                }
            }
        }
    }
}

/**
 * Chooses between two callbacks. The plan card passes the admin flag, so admins get onManageClick
 * and everyone else gets onUpgradeClick.
 */
private fun invokeIfTrue(condition: Boolean, onTrue: () -> Unit, onFalse: () -> Unit) {
    if (condition) onTrue() else onFalse()
}

// Small helpers that just run a click callback.
private fun runManageClick(onClick: () -> Unit) {
    onClick()
}

private fun runHelpClick(onClick: () -> Unit) {
    onClick()
}

private fun runContactClick(onClick: () -> Unit) {
    onClick()
}

// ============================================================================
// Theme
// ============================================================================

@Composable
private fun ThemeSection(manager: OnboardingManager, state: MutableState<Boolean>) {
    // Two tiles share one Boolean. Tapping either tile writes the same value to the local state,
    // to AppColors.isDarkMode and to manager.isDarkMode, in that order. Border, fill and label
    // styling read only the local state, so the highlight follows the most recent tap.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("🎨 ТЕМА ОФОРМЛЕНИЯ", color = AppColors.Primary,
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(bottom = 12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Dark tile: highlighted when the state is true.
            Surface(
                modifier = Modifier.weight(1f).clickable { state.value = true; AppColors.isDarkMode = true; manager.isDarkMode = true },
                shape = RoundedCornerShape(CornerSmall),
                color = if (state.value) AppColors.Primary.copy(alpha = 0.15f) else AppColors.Background,
                border = BorderStroke(1.5.dp, if (state.value) AppColors.Primary else AppColors.CardBorder)
            ) {
                Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text(text = "🌙", fontSize = 18.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("Темная", color = if (state.value) AppColors.Primary else AppColors.TextSecondary, style = MaterialTheme.typography.bodyMedium, fontWeight = if (state.value) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // Light tile: highlighted when the state is false, and its content comes from
            // LightThemeRow reading the same state.
            Surface(
                modifier = Modifier.weight(1f).clickable { state.value = false; AppColors.isDarkMode = false; manager.isDarkMode = false },
                shape = RoundedCornerShape(CornerSmall),
                color = if (!state.value) AppColors.Primary.copy(alpha = 0.15f) else AppColors.Background,
                border = BorderStroke(1.5.dp, if (!state.value) AppColors.Primary else AppColors.CardBorder)
            ) {
                LightThemeRow(state)
            }
        }
    }
}

// Light-theme option row; highlighted while dark mode is off.
@Composable
private fun LightThemeRow(isDark: MutableState<Boolean>) {
    // Reads the flag only and does not write it. Clicks are handled by the surrounding Surface in
    // ThemeSection.
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text("☀️", fontSize = 18.sp)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Светлая", color = if (!isDark.value) AppColors.primary else AppColors.textSecondary,
            fontWeight = if (!isDark.value) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Returns the current list, or null when no run has produced results yet.
 */
private fun currentDiagnostics(state: MutableState<List<DiagnosticItem>?>): List<DiagnosticItem>? = state.value

/**
 * Declared internal, so code elsewhere in the module can read or set these flags without touching
 * MutableState directly.
 */
internal fun flagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Diagnostics section of the settings screen: a header, a check button and,
// once a check has produced results, the list of diagnostic items.
@Composable
private fun DiagnosticsSection(
    scope: CoroutineScope,
    context: Context,
    diagRunning: MutableState<Boolean>,
    diagItems: MutableState<List<DiagnosticItem>?>,
) {
    // The button passes both holders to onDiagnosticsClick and is disabled while diagRunning is
    // true. Its content comes from diagnosticsButtonContent, which reads the same flag.
    Column(modifier = Modifier.padding(16.dp)) {
        Text("\uD83E\uDDEA ДИАГНОСТИКА СИСТЕМЫ", style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black, color = AppColors.primary,
            modifier = Modifier.padding(bottom = 8.dp))
        Text("Проверка связи с сервером SSL, микрофона и состояния памяти",
            style = MaterialTheme.typography.bodySmall,
            color = AppColors.textSecondary,
            modifier = Modifier.padding(bottom = 12.dp))

        Button(
            onClick  = { onDiagnosticsClick(scope, diagRunning, context, diagItems) },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled  = !diagRunning.value,
            shape    = RoundedCornerShape(cornerSmall),
            colors   = ButtonDefaults.buttonColors(containerColor = AppColors.info)
        ) { diagnosticsButtonContent(diagRunning) }

        // let runs only for a non-null list. An empty list still adds the spacer and an empty
        // column.
        diagItems.value?.let { items ->
            Spacer(Modifier.height(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each item becomes one row with a green or red tint chosen by isOk, showing its
                // title above its message.
                items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (item.isOk) AppColors.success.copy(alpha = 0.1f)
                                else AppColors.error.copy(alpha = 0.1f),
                                RoundedCornerShape(8.dp)
                            )
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (item.isOk) "✅" else "❌", fontSize = 16.sp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
                            Text(item.message, style = MaterialTheme.typography.bodySmall,
                                color = if (item.isOk) AppColors.success else AppColors.error)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Part of the settings screen: the feedback and support block, with a
 * text field, the email and Telegram links, and the send button.
 */
@Composable
internal fun FeedbackSection(
    handler: UriHandler,
    context: Context,
    scope: CoroutineScope,
    state: MutableState<String>,
    contact: String
) {
    // The message text lives in the caller's holder and so survives recomposition, while the
    // sending flag is local to this section.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "💬 ОБРАТНАЯ СВЯЗЬ И ПОДДЕРЖКА",
            style = MaterialTheme.typography.labelSmall,
            color = AppColors.Primary,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Stores the raw text, including surrounding whitespace. Trimming happens only when the
        // message is sent.
        OutlinedTextField(
            value = state.value,
            onValueChange = { setMessage(state, it) },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            placeholder = settingsFieldPlaceholder(),
            shape = RoundedCornerShape(cornerSmall),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AppColors.Primary,
                unfocusedBorderColor = AppColors.CardBorder,
                focusedContainerColor = AppColors.Background,
                unfocusedContainerColor = AppColors.Background
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // remember(handler) keeps the same click lambda across recompositions until a different
        // UriHandler is supplied.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerSmall))
                .clickable(onClick = remember(handler) { { openEmailApp(handler) } })
                .background(AppColors.Primary.copy(alpha = 0.05f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Email, null, modifier = Modifier.size(20.dp), tint = AppColors.Primary)
            Spacer(modifier = Modifier.width(12.dp))
            Text("Написать письмо", color = AppColors.Primary, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerSmall))
                .clickable(onClick = remember(handler) { { openTelegram(handler) } })
                .background(AppColors.Info.copy(alpha = 0.05f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Send, null, modifier = Modifier.size(20.dp), tint = AppColors.Info)
            Spacer(modifier = Modifier.width(12.dp))
            Text("Telegram-канал", color = AppColors.Info, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Local to this section, unlike the message text. It starts as false again if the section
        // leaves composition and is composed anew.
        val isSending = remember { mutableStateOf(false) }

        // The remember keys are only context and scope. The message holder, isSending and contact
        // are captured when the lambda is first built and are reused until one of the keys
        // changes.
        Button(
            onClick = remember(context, scope) { { sendFeedback(context, scope, state, isSending, contact) } },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !currentSending(isSending),
            shape = RoundedCornerShape(cornerSmall),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.Primary)
        ) {
            SendButtonLabel(isSending)
        }
    }
}

/**
 * Each helper in this group only reads or assigns a holder's value. setSubscriptionStatus is the
 * one the LaunchedEffect in SettingsScreen uses.
 */
private fun setMessage(messageState: MutableState<String>, value: String) { messageState.value = value }
private fun currentSending(sendingState: MutableState<Boolean>): Boolean = sendingState.value
private fun setSending(sendingState: MutableState<Boolean>, value: Boolean) { sendingState.value = value }
private fun setSubscriptionStatus(state: MutableState<SubscriptionStatusResponse?>, value: SubscriptionStatusResponse?) { state.value = value }
private fun setVersionCheck(state: MutableState<VersionCheckResponse?>, value: VersionCheckResponse?) { state.value = value }
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
private fun setDiagnostics(state: MutableState<List<DiagnosticItem>?>, value: List<DiagnosticItem>) { state.value = value }

/**
 * Passes a mailto URI to the UriHandler, and the system chooses the mail app.
 */
private fun openEmailApp(uriHandler: UriHandler) {
    uriHandler.openUri("mailto:feedback@norsavia.example")
}

/**
 * Passes an https link to the UriHandler, which opens it in whichever app handles such links.
 */
private fun openTelegram(uriHandler: UriHandler) {
    uriHandler.openUri("https://t.me/example_helpdesk")
}

/**
 * Validates, then sends in the background. Blank input shows a toast and returns before the
 * sending flag is touched. Otherwise the flag is set before launch, so the button disables
 * immediately. Success needs both an HTTP success and body.success == true, and only then is the
 * text cleared. Every other outcome shows a toast that names a direct contact.
 */
private fun sendFeedback(
    context: Context,
    scope: CoroutineScope,
    messageState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    contact: String
) {
    // Example: input of two spaces and a newline trims to "", which counts as blank, so the prompt
    // toast shows and nothing is sent.
    val message = messageState.value.trim()
    if (message.isBlank()) {
        Toast.makeText(context, "Введите текст сообщения", Toast.LENGTH_SHORT).show()
        return
    }
    setSending(sendingState, true)
    // The toasts below need the main thread, whichever dispatcher the caller's scope carries.
    scope.launch(Dispatchers.Main) {
        try {
            val response = NetworkClient.api.sendFeedback(FeedbackSubmitRequest(userEmail = contact, message = message))
            // A 2xx response with a null body fails the success check, so it takes the failure
            // toast and the text is kept.
            if (response.isSuccessful && response.body()?.success == true) {
                setMessage(messageState, "")
                Toast.makeText(context, "Сообщение отправлено. Мы ответим человеческой поддержкой.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Не удалось отправить сообщение. Напишите напрямую: feedback@norsavia.example", Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {
            Toast.makeText(context, "Нет сети. Напишите напрямую: feedback@norsavia.example", Toast.LENGTH_LONG).show()
        } finally {
            // Runs on every path, including exceptions, so the button always comes back enabled
            // after a send attempt.
            setSending(sendingState, false)
        }
    }
}

/**
 * Reads the same flag the button's enabled state uses: a spinner while sending, the label
 * otherwise.
 */
@Composable
private fun RowScope.SendButtonLabel(sendingState: MutableState<Boolean>) {
    if (currentSending(sendingState)) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = "ОТПРАВИТЬ ОТЗЫВ В ПОДДЕРЖКУ",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * Clears the stored session first, then drops the client's auth token, and only then tells the
 * caller. Requests made afterwards therefore carry no token.
 */
private fun signOut(context: Context, onSignedOut: () -> Unit) {
    SessionManager.getInstance(context).clearSession()
    NetworkClient.setToken(null)
    onSignedOut()
}

// Profile fields; they live in the screen's state while it is shown.
@Composable
private fun profileCard(scope: CoroutineScope, nameState: MutableState<String>, phoneState: MutableState<String>, addressState: MutableState<String>, context: Context) {
    // The three labelled fields come from pairs of label and holder. Each field writes its text
    // straight into its holder and is limited to a single line.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("🧑‍🌾 ПРОФИЛЬ ПЧЕЛОВОДА", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black, color = AppColors.primary)
        listOf("Имя" to nameState, "Телефон" to phoneState, "Адрес точки сбора" to addressState).forEach { (label, state) ->
            OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) },
                singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(cornerSmall))
        }
    }
}

/**
 * Shared row layout: an emoji icon, a title above a subtitle, and a chevron. weight(1f) on the
 * text column pushes the chevron to the end of the row.
 */
@Composable
private fun SettingsLinkRow(icon: String, title: String, subtitle: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(icon, fontSize = 22.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text("›", color = AppColors.textMuted, fontSize = 22.sp)
    }
}

/**
 * The three rows below differ only in the fixed icon, title and subtitle they pass to
 * SettingsLinkRow.
 */
@Composable
private fun manageRow() = SettingsLinkRow("🤝", "Кабинет Амбассадора", "Реферальная ссылка, QR-код и вывод средств")

@Composable
private fun helpRow() = SettingsLinkRow("❓", "Частые вопросы", "Запись голоса, отчёты, уведомления")

@Composable
private fun contactRow() = SettingsLinkRow("✈️", "Telegram поддержка", "Мы поможем вам в любое время")

/**
 * Returns a composable lambda so it can go straight into the placeholder parameter of the text
 * field. Each call builds a new lambda.
 */
private fun settingsFieldPlaceholder(): @Composable () -> Unit = {
    Text("Опишите проблему или предложение…", color = AppColors.textMuted)
}

// Version check: InAppUpdater through checkForUpdate; a newer version shows UpdateAvailableContent.
@Composable
private fun UpdateSection(scope: CoroutineScope, context: Context, isChecking: MutableState<Boolean>, updateInfo: MutableState<VersionCheckResponse?>, status: MutableState<String?>) {
    // A click sets the checking flag and clears the status before launching, so the button
    // disables at once. checkForUpdate receives all three holders. The status line shows whenever
    // it is non-null, even when an update card is also shown.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("🔄 ОБНОВЛЕНИЕ ПРИЛОЖЕНИЯ", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black, color = AppColors.primary)
            Button(
                onClick = { isChecking.value = true; status.value = null; scope.launch { checkForUpdate(isChecking, updateInfo, status) } },
                enabled = !isChecking.value,
                shape = RoundedCornerShape(cornerSmall),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary.copy(alpha = 0.15f), contentColor = AppColors.primary)
            ) { Text("ПРОВЕРИТЬ", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }
        }
        status.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = AppColors.textMuted) }
        // The "== true" comparison treats both a null response and hasUpdate false as no update,
        // so the card is hidden in both cases.
        if (updateInfo.value?.hasUpdate == true) {
            Spacer(Modifier.height(8.dp))
            Surface(shape = RoundedCornerShape(cornerSmall), color = Color(0xFF4CAF50).copy(alpha = 0.12f)) { UpdateAvailableContent(context, updateInfo) }
        }
    }
}
