/*
 * Shows a partner's referral dashboard. It loads partner data from the server once, then shows a
 * referral balance, a QR code and copyable link for the referral URL, and a dialog that sends
 * withdrawal requests. All values live in Compose state remembered by this one composable, so the
 * fetch in LaunchedEffect, the buttons and the dialog read and write the same variables, and each
 * change recomposes the screen. Control moves from a loading spinner to either an error line or
 * the two cards, chosen by isLoading and isPartner. A withdrawal is checked locally first, then
 * sent in a coroutine, and on success it lowers the shown balance and clears the form.
 */
package com.norsavia.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.network.NetworkClient
import com.norsavia.utils.QrCodeHelper
import kotlinx.coroutines.launch

/**
 * onBack is the top bar's navigation action and the only input. Everything shown comes from the
 * partner-info call made inside this function. The state is held by remember, so it lasts only
 * while the composable stays in composition and starts over when it comes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartnerDashboardScreen(
    onBack: () -> Unit
) {
    // Used only for the Toast shown after the link is copied.
    val context = LocalContext.current
    // The copy button writes the referral link to this clipboard.
    val clipboardManager = LocalClipboardManager.current
    // This scope belongs to the whole screen, not to the dialog. A withdrawal request launched in
    // it keeps running if the dialog is dismissed, but it is cancelled when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // Starts true so the first frame shows the spinner. It turns false only in the fetch's finally
    // block, whether the call succeeded, failed or threw.
    var isLoading by remember { mutableStateOf(true) }
    // Starting true has no visible effect, because isLoading hides everything else until the fetch
    // has set the real value.
    var isPartner by remember { mutableStateOf(true) }
    var referralCode by remember { mutableStateOf("") }
    // The fetch replaces this on success. If the fetch fails, the cards are never composed, so
    // this value is never shown.
    var referralLink by remember { mutableStateOf("https://partner-portal.example/ref/VIP") }
    // Whole rubles as an Int. It enables the withdraw button, caps the requested amount and is
    // lowered locally after each accepted withdrawal.
    var balanceRub by remember { mutableStateOf(0) }
    // Used both as a count in the summary line and as the base of a sum computed next to it.
    var totalConversions by remember { mutableStateOf(0) }

    // Withdrawal State
    var showWithdrawModal by remember { mutableStateOf(false) }
    // Raw text of the amount field. Any text can be typed, because it is parsed only when the
    // confirm button is pressed.
    var withdrawAmount by remember { mutableStateOf("") }
    var payoutDetails by remember { mutableStateOf("") }
    // Notice under the cards, set by a copy or by an accepted withdrawal. Nothing clears it, so
    // the latest message stays while the screen is shown.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    // Validation or network error shown inside the dialog. It is cleared only when a request
    // starts.
    var withdrawError by remember { mutableStateOf<String?>(null) }
    // True while a withdrawal request is in flight. It disables the confirm button, so a second
    // tap cannot send a duplicate request.
    var isSubmitting by remember { mutableStateOf(false) }

    // Fetch partner info once
    LaunchedEffect(Unit) {
        // A failed fetch, by status or by exception, sets isPartner to false, and the screen then
        // shows an error instead of the placeholder link and a zero balance.
        try {
            // A suspend call. Network failures and other exceptions go to the catch below.
            val response = NetworkClient.api.getPartnerInfo()
            // Both the HTTP status and the body's success flag must pass. Otherwise the fields
            // keep their initial values, a balance of 0, and isPartner turns false.
            if (response.isSuccessful && response.body()?.success == true) {
                // The success check above ran on this same body, so the ?. chains below only
                // satisfy the nullable type.
                val body = response.body()
                val partner = body?.partner
                isPartner = true
                // Each field prefers the top-level value in the body, then the one nested in
                // partner, then a default. A code missing in both places becomes "VIP".
                referralCode = body?.referralCode ?: partner?.referralCode ?: "VIP"
                // Depends on referralCode being assigned on the line above. With no link in the
                // response and a code of ABC, the link becomes the portal URL ending in /ref/ABC.
                referralLink = body?.referralLink ?: partner?.referralLink ?: "https://partner-portal.example/ref/$referralCode"
                // A missing balance falls back to 0, which also leaves the withdraw button
                // disabled.
                balanceRub = body?.referralBalanceRub ?: partner?.referralBalanceRub ?: 0
                totalConversions = body?.totalConversions ?: partner?.totalConversions ?: 0
            } else {
                // Covers a non-2xx status and also a 2xx reply whose success flag is false or
                // absent.
                isPartner = false
            }
        } catch (e: Exception) {
            // Errors leave the default values in place, behind the error
            isPartner = false
        } finally {
            // Runs after either branch or an exception, so the spinner cannot stay up once the
            // call has ended.
            isLoading = false
        }
    }

    // innerPadding comes before verticalScroll, so content starts below the fixed top bar. The 20
    // dp padding comes after it, so that padding scrolls along with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = dashboardTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.surface
                )
            )
        },
        containerColor = AppColors.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only one of the three branches is composed at a time. The cards, and with them the
            // QR bitmap, are built only after loading ends with a successful fetch.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(32.dp),
                    color = AppColors.primary
                )
            } else if (!isPartner) {
                // Every failure path of the fetch, HTTP or exception, leads to this same text.
                Text("Не удалось загрузить данные партнёра", color = AppColors.error)
            } else {
                // Balance card
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            1.dp,
                            AppColors.primary,
                            RoundedCornerShape(cornerLarge)
                        ),
                    shape = RoundedCornerShape(cornerLarge),
                    color = AppColors.surface
                ) {
                    // Content inside the card is left-aligned, unlike the centered outer column.
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // SpaceBetween puts the label at the left edge and the badge at the right.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "РЕФЕРАЛЬНЫЙ БАЛАНС",
                                color = AppColors.textMuted,
                                letterSpacing = 1.sp,
                                style = MaterialTheme.typography.labelSmall
                            )
                            Surface(
                                color = AppColors.primary.copy(alpha = 0.2f),
                                shape = CircleShape,
                                content = vipPartnerBadge
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Shows the stored integer followed by the ruble sign, for example 1500 ₽.
                        Text(
                            text = "$balanceRub ₽",
                            color = AppColors.primary,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.displaySmall
                        )
                        // The bracketed sum is computed here, not read from the server. 3
                        // conversions show +1500 ₽ and 0 show +0 ₽. It does not depend on
                        // balanceRub, so the two numbers can differ.
                        Text(
                            text = "Всего привлекли: $totalConversions пчеловодов (+${totalConversions * 500} ₽)",
                            color = AppColors.textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Opens the withdrawal dialog
                        Button(
                            onClick = { showWithdrawModal = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(touchTargetMinHeight),
                            shape = RoundedCornerShape(cornerSmall),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.primary
                            ),
                            enabled = balanceRub > 0,
                            content = requestWithdrawButtonContent
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Partner Card with QR Code
                val qrBitmap = remember(referralLink) {
                    // Runs again only when referralLink changes. The helper gets the link and 512
                    // and may return null. In that case the image below is skipped and the rest of
                    // the card still shows.
                    QrCodeHelper.generateQrBitmap(referralLink, 512)
                }

                // The border color comes from a literal rather than AppColors, and the icon and
                // title below use the same literal.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(cornerLarge),
                    color = AppColors.surface,
                    border = BorderStroke(2.dp, Color(0xFFFFD700))
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.QrCodeScanner,
                                contentDescription = null,
                                tint = Color(0xFFFFD700)
                            )
                            Text(
                                text = "ВАШ VIP QR-КОД",
                                color = Color(0xFFFFD700),
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        Text(
                            text = "Покажите этот QR-код пчеловоду для сканирования камеры",
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                            color = AppColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )

                        // QR Bitmap Image View
                        qrBitmap?.let { bitmap ->
                            Surface(
                                modifier = Modifier.padding(8.dp),
                                color = Color.White,
                                shape = RoundedCornerShape(cornerMedium),
                                shadowElevation = 6.dp
                            ) {
                                // size(240.dp) followed by padding(16.dp) leaves 208 dp for the
                                // code itself. The bitmap conversion runs on each recomposition of
                                // this block; only the generation above is remembered.
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "Реферальный QR-код",
                                    modifier = Modifier
                                        .size(240.dp)
                                        .padding(16.dp)
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Ссылка VIP
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(cornerSmall),
                            color = AppColors.background
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    "ВАША РЕФЕРАЛЬНАЯ ССЫЛКА:",
                                    color = AppColors.textMuted,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                // This is the same variable that is encoded in the QR code and
                                // copied by the button, so the three always match.
                                Text(
                                    referralLink,
                                    color = AppColors.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // Copy Button
                        Button(
                            onClick = {
                                clipboardManager.setText(AnnotatedString(referralLink))
                                statusMessage = "Ссылка скопирована!"
                                Toast.makeText(context, "Ссылка скопирована!", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(touchTargetMinHeight),
                            shape = RoundedCornerShape(cornerSmall),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                            content = copyLinkButtonContent
                        )
                    }
                }
            }

            // Placed outside the if-chain, at the end of the scrolling column, below the cards.
            statusMessage?.let { msg ->
                Spacer(modifier = Modifier.height(16.dp))
                // Only success notices appear here. Errors from the dialog go to withdrawError.
                Text(
                    msg,
                    color = AppColors.success,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    // Withdrawal Dialog Modal
    if (showWithdrawModal) {
        // Dismissing by tapping outside or by the cancel button only hides the dialog. The typed
        // amount, details and withdrawError are kept for the next time it opens.
        AlertDialog(
            onDismissRequest = { showWithdrawModal = false },
            containerColor = AppColors.surface,
            title = withdrawDialogTitle,
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Reads the current balance, so after a successful withdrawal the next opening
                    // shows the lowered amount.
                    Text(
                        "Доступно для вывода: $balanceRub ₽",
                        color = AppColors.success,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // singleLine stops Enter from adding a newline, which would make toIntOrNull
                    // return null.
                    OutlinedTextField(
                        value = withdrawAmount,
                        onValueChange = { withdrawAmount = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = withdrawAmountLabel,
                        singleLine = true,
                    )

                    // Multi-line free text. It is checked only for being non-blank and is sent
                    // exactly as typed.
                    OutlinedTextField(
                        value = payoutDetails,
                        onValueChange = { payoutDetails = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = withdrawDestinationLabel,
                    )

                    // The dialog's own errors; notices for the main screen stay in statusMessage.
                    withdrawError?.let { error ->
                        Text(
                            error,
                            color = AppColors.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val amtInt = withdrawAmount.toIntOrNull()
                        if (amtInt == null || amtInt <= 0) {
                            // Reached for empty or non-numeric text, decimals such as 10.5, stray
                            // spaces, values outside Int range, zero and negative numbers.
                            // toIntOrNull returns null for all of these except zero and negatives.
                            withdrawError = "Введите корректную сумму"
                            // Returning from the Button lambda leaves the dialog open with its
                            // fields unchanged.
                            return@Button
                        }
                        if (amtInt > balanceRub) {
                            // The check uses the locally held balance. With 1000 ₽ shown, a
                            // request for 1500 is rejected here before any request is sent.
                            withdrawError = "Запрошенная сумма больше доступного баланса ($balanceRub ₽)"
                            return@Button
                        }
                        if (payoutDetails.isBlank()) {
                            // Blank also covers text made only of spaces.
                            withdrawError = "Укажите реквизиты для перевода (номер карты или СБП)"
                            return@Button
                        }

                        isSubmitting = true
                        withdrawError = null

                        coroutineScope.launch {
                            try {
                                // The amount is sent as the Int parsed above, and the details as
                                // the text from the field.
                                val response = NetworkClient.api.requestWithdrawal(
                                    mapOf("amountRub" to amtInt, "payoutDetails" to payoutDetails)
                                )
                                // Same double check as the fetch. A 2xx reply whose success flag
                                // is false or missing counts as a failure.
                                if (response.isSuccessful && response.body()?.success == true) {
                                    // Only the local copy is lowered, and no new fetch is made.
                                    // With 1000 ₽ and a request for 300, the card then shows 700
                                    // ₽.
                                    balanceRub -= amtInt
                                    // Closing the dialog and clearing the fields here means the
                                    // next opening starts with empty fields.
                                    showWithdrawModal = false
                                    withdrawAmount = ""
                                    payoutDetails = ""
                                    statusMessage = "Заявка на вывод $amtInt ₽ успешно отправлена!"
                                } else {
                                    // Shows the HTTP status. For a 2xx reply with a false flag,
                                    // that is the 2xx code itself, for example 200.
                                    withdrawError = "Ошибка отправки заявки: ${response.code()}"
                                }
                            } catch (e: Exception) {
                                // Every exception from the call gets this one message.
                                withdrawError = "Нет связи с сервером"
                            } finally {
                                // Re-enables the confirm button after every outcome, so a failed
                                // request can be retried with the same inputs.
                                isSubmitting = false
                            }
                        }
                    },
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                ) {
                    // The spinner replaces the label for as long as isSubmitting keeps the button
                    // disabled.
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White
                        )
                    } else {
                        Text("ОТПРАВИТЬ ЗАЯВКУ", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showWithdrawModal = false }, content = cancelButtonContent)
            }
        )
    }
}
