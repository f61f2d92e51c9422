/*
 * Renders the subscription screen: a status banner, a promo-code box and one card per tariff, each
 * with a purchase button. On first composition it asks the server for the current subscription and
 * overwrites the banner defaults only with the fields that come back non-null. A validated promo
 * code and its discounted price are kept in screen state, and every TariffCard reads them to
 * change its price, badge, border and button label. Choosing a tariff asks the server to create a
 * payment, sending the applied code, then opens the returned confirmation URL with ACTION_VIEW.
 * Promo and payment requests each have their own loading flag, and each flag is cleared in a
 * finally block.
 */
package com.norsavia.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.network.NetworkClient
import com.norsavia.network.PaymentCreateRequest
import com.norsavia.network.PromoValidateRequest
import kotlinx.coroutines.launch

/**
 * Keeps all screen state in remembered MutableStates, so values survive recomposition but reset
 * when the screen leaves composition. onBack is only forwarded to the top bar's navigation button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionsScreen(
    onBack: () -> Unit
) {
    // Captured for the payment branch, which starts the browser activity from this context.
    val context = LocalContext.current
    // Both click handlers launch into this scope because onClick lambdas cannot suspend; its
    // coroutines are tied to this composable's lifetime.
    val coroutineScope = rememberCoroutineScope()
    
    // True only while a createPayment request runs. It is passed to every TariffCard, so all their
    // buttons disable together.
    val isLoading = remember { mutableStateOf(false) }
    // Shown in the banner until the status request returns a non-null tariffName. If that request
    // fails, this default stays.
    val activeTariff = remember { mutableStateOf<String?>("Базовый (Бесплатный период)") }
    // Null makes the banner show its fixed fallback line instead of a day count.
    val daysLeft = remember { mutableStateOf<Int?>(null) }
    // Set only by the payment flow and cleared at the start of each new payment attempt.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    
    // Promo Code States
    val promoCodeInput = remember { mutableStateOf("") }
    // Holds the code the server returned, not the typed text. Null or empty means no promo is in
    // effect, which TariffCard checks with isNullOrEmpty.
    val appliedPromo = remember { mutableStateOf<String?>(null) }
    // Shown under the promo field, in success colour when appliedPromo is set and in error colour
    // otherwise.
    val promoMessage = remember { mutableStateOf<String?>(null) }
    // Disables both the text field and the apply button while validatePromo runs.
    val isPromoLoading = remember { mutableStateOf(false) }
    // Discounted yearly price from the server. It can be null even with a code applied; the cards
    // then keep their list price.
    val customPrice = remember { mutableStateOf<Int?>(null) }

    // Pricing tariff list
    val tariffsList = remember {
        // Prices here are only displayed: the payment request sends just tariff.code and the promo
        // code. Only the last entry sets isHighlighted and badgeText, so the other cards show a
        // badge only when a promo is applied.
        listOf(
            TariffUiModel(
                code = "basic",
                name = "Базовый Пасечник",
                priceRub = 3000,
                hivesLimit = "До 30 ульев",
                features = listOf(
                    "Голосовой ввод осмотров в поле",
                    "ИИ-анализатор отчетов (GigaChat)",
                    "Учет до 30 ульев включительно",
                    "Поддержка 1 владельца"
                )
            ),
            TariffUiModel(
                code = "standard",
                name = "Коммерческая Пасека",
                priceRub = 6000,
                hivesLimit = "До 100 ульев",
                features = listOf(
                    "Все возможности Базового",
                    "Учет до 100 ульев включительно",
                    "Подключение до 3 напарников (ACL)",
                    "Экспорт отчетов в Excel / PDF"
                )
            ),
            TariffUiModel(
                code = "pro_queen",
                name = "Матководство + Безлимит",
                priceRub = 9000,
                hivesLimit = "Без ограничений ульев",
                features = listOf(
                    "Безлимитное количество ульев",
                    "Специализированный модуль «Матководство»",
                    "Голосовой учет партий, прививок и нуклеусов",
                    "Приоритетный ИИ-анализ и VIP-поддержка"
                ),
                isHighlighted = true,
                badgeText = "👑 ХИТ ПРОДАЖ"
            )
        )
    }

    // Load current user subscription on screen open
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, since the effect is keyed on Unit. Any
        // exception, such as a lost connection or a failed parse, is swallowed and the banner
        // keeps its defaults.
        try {
            val response = NetworkClient.api.getSubscriptionStatus()
            // Both checks are needed: an HTTP success with a null body, or with success not true,
            // leaves state untouched.
            if (response.isSuccessful && response.body()?.success == true) {
                val sub = response.body()?.subscription
                // Each field is copied only when non-null, so a partial response updates one
                // banner line and leaves the other at its default.
                if (sub?.tariffName != null) {
                    activeTariff.value = sub.tariffName
                }
                if (sub?.daysLeft != null) {
                    daysLeft.value = sub.daysLeft
                }
            }
        } catch (e: Exception) {
            // Ignore loading errors in UI status block (defaults apply)
        }
    }

    // Scaffold padding is applied before the scroll modifier, so content starts below the top bar.
    // The extra 20.dp inset is applied inside the scrolling area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = SubscriptionsScreenSlots.screenTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = SubscriptionsScreenSlots.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.surface
                )
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 1. Current Subscription Banner
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, AppColors.cardBorder, RoundedCornerShape(cornerMedium)),
                shape = RoundedCornerShape(cornerMedium),
                color = AppColors.surface
            ) {
                // Banner row: a round success icon, then the tariff name and the remaining time
                // stacked beside it.
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        modifier = Modifier.size(44.dp),
                        shape = CircleShape,
                        color = AppColors.success.copy(alpha = 0.15f),
                        content = SubscriptionsScreenSlots.successIcon
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    Column {
                        Text(
                            text = "Текущий тариф: ${activeTariff.value}",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                            color = AppColors.textPrimary
                        )
                        // Example: daysLeft 12 shows "Осталось дней: 12"; null shows the fixed
                        // one-year text.
                        Text(
                            text = daysLeft.value?.let { "Осталось дней: $it" } ?: "Подписка активна на 1 год",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppColors.textMuted
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 2. Custom Promo Code Input
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        if (appliedPromo.value.isNullOrEmpty()) AppColors.cardBorder else AppColors.primary,
                        RoundedCornerShape(cornerMedium)
                    ),
                shape = RoundedCornerShape(cornerMedium),
                color = AppColors.surface
            ) {
                // The surrounding border switches to the primary colour once appliedPromo holds a
                // non-empty code.
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "ЕСТЬ ПРОМОКОД?",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = AppColors.textMuted,
                        letterSpacing = 1.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Input is upper-cased on every keystroke, so the request always carries
                        // the upper-case form. It is not trimmed.
                        OutlinedTextField(
                            value = promoCodeInput.value,
                            onValueChange = { promoCodeInput.value = it.uppercase() },
                            modifier = Modifier.weight(1f),
                            enabled = !isPromoLoading.value,
                            singleLine = true,
                            placeholder = SubscriptionsScreenSlots.vipExampleText,
                            shape = RoundedCornerShape(cornerSmall)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // The button is disabled for blank input, and the handler checks isBlank
                        // again before acting. The loading flag is set and the old message cleared
                        // synchronously, before the coroutine starts.
                        Button(
                            onClick = {
                                if (promoCodeInput.value.isBlank()) return@Button
                                isPromoLoading.value = true
                                promoMessage.value = null
                                coroutineScope.launch {
                                    try {
                                        // Sends promoCodeInput as it stands when the coroutine
                                        // runs.
                                        val res = NetworkClient.api.validatePromo(
                                            PromoValidateRequest(promoCode = promoCodeInput.value)
                                        )
                                        // Three outcomes. HTTP success with success true branches
                                        // on valid. Any other response only sets a generic message
                                        // and keeps any code and price applied earlier.
                                        if (res.isSuccessful && res.body()?.success == true) {
                                            val body = res.body()
                                            if (body?.valid == true) {
                                                // appliedPromo takes the server's promoCode, which
                                                // may differ from the typed text or be null. If it
                                                // is null, the cards treat the promo as not applied
                                                // even though valid was true.
                                                appliedPromo.value = body.promoCode
                                                customPrice.value = body.discountPriceRub
                                                // The server message wins. Otherwise the text is
                                                // built here and shows 1000 when discountPriceRub is
                                                // null, while customPrice stays null and the cards
                                                // show list prices.
                                                promoMessage.value = body.message ?: "Промокод применен! Цена: ${body.discountPriceRub ?: 1000} ₽/год"
                                            } else {
                                                // An invalid code clears any earlier accepted code,
                                                // so every card falls back to its list price.
                                                appliedPromo.value = null
                                                customPrice.value = null
                                                promoMessage.value = body?.message ?: "Неверный промокод"
                                            }
                                        } else {
                                            promoMessage.value = "Ошибка проверки промокода"
                                        }
                                    } catch (e: Exception) {
                                        // Network or parse failures show the exception's localized
                                        // message, or its class name when that message is null.
                                        promoMessage.value = "Ошибка соединения: ${e.localizedMessage ?: e.javaClass.simpleName}"
                                    } finally {
                                        // Sits in finally so the field and button are re-enabled
                                        // on every path, including exceptions.
                                        isPromoLoading.value = false
                                    }
                                }
                            },
                            enabled = !isPromoLoading.value && promoCodeInput.value.isNotBlank(),
                            shape = RoundedCornerShape(cornerSmall),
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                            content = SubscriptionsScreenSlots.subscribeButtonContent
                        )
                    }
                    // The message block appears only when non-null; it is reset to null when a new
                    // validation starts.
                    promoMessage.value?.let { msg ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = msg,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Bold,
                            color = if (!appliedPromo.value.isNullOrEmpty()) AppColors.success else AppColors.error
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 3. Subscriptions / Pricing Tab Cards
            Text(
                text = "Выберите подходящий тариф",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                color = AppColors.textPrimary,
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                text = "Оплата через ЮKassa на 1 год (365 дней). Без скрытых списаний.",
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.textMuted,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 20.dp)
            )

            // Payment error display
            errorMessage.value?.let { err ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    shape = RoundedCornerShape(cornerSmall),
                    color = AppColors.error.copy(alpha = 0.1f)
                ) {
                    Text(
                        text = err,
                        style = MaterialTheme.typography.bodySmall,
                        color = AppColors.error,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }

            // Tariffs Render list
            tariffsList.forEach { tariff ->
                TariffCard(
                    tariff = tariff,
                    isLoading = isLoading.value,
                    customPriceRub = customPrice.value,
                    appliedPromoCode = appliedPromo.value,
                    onSelect = {
                        // API Request sequence
                        isLoading.value = true
                        errorMessage.value = null
                        coroutineScope.launch {
                            // Every card shares this handler body and differs only in the captured
                            // tariff. isLoading is raised before launch, so all card buttons are
                            // disabled on the next recomposition.
                            try {
                                // The promo code is read when the request is built. An empty
                                // string is sent as null, so the server sees either a code or
                                // none.
                                val paymentRes = NetworkClient.api.createPayment(
                                    PaymentCreateRequest(
                                        tariffCode = tariff.code,
                                        promoCode = appliedPromo.value?.takeIf { it.isNotEmpty() }
                                    )
                                )
                                // Same double check as the status call: both the HTTP status and
                                // body.success must pass.
                                if (paymentRes.isSuccessful && paymentRes.body()?.success == true) {
                                    val url = paymentRes.body()?.confirmationUrl
                                    // A null or empty confirmationUrl is reported as an error
                                    // instead of launching an intent.
                                    if (!url.isNullOrEmpty()) {
                                        // Open the payment confirmation page in the browser
                                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        // If no activity can handle the intent, startActivity
                                        // throws ActivityNotFoundException. That is caught below
                                        // and shown with the connection-failure text.
                                        context.startActivity(browserIntent)
                                    } else {
                                        errorMessage.value = "Не удалось получить ссылку на оплату"
                                    }
                                } else {
                                    // For error responses the error body is read as text. For a
                                    // 2xx response whose success is not true, errorBody is null,
                                    // so the message becomes "Ошибка платежа [200]: Нет ответа
                                    // сервера".
                                    val errBody = paymentRes.errorBody()?.string()
                                    errorMessage.value = "Ошибка платежа [${paymentRes.code()}]: ${errBody ?: "Нет ответа сервера"}"
                                }
                            } catch (e: Exception) {
                                // Any thrown exception ends here, including one from
                                // startActivity.
                                errorMessage.value = "Сбой соединения: ${e.localizedMessage ?: e.javaClass.simpleName}"
                            } finally {
                                // Runs right after the intent is started, not when the user
                                // returns, so the buttons are enabled again at once.
                                isLoading.value = false
                            }
                        }
                    }
                )
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Draws one tariff card purely from its parameters; it holds no state of its own. Promo styling
 * depends only on appliedPromoCode, while the shown price comes from customPriceRub when present,
 * so the same code and price apply to every card alike.
 */
@Composable
fun TariffCard(
    tariff: TariffUiModel,
    isLoading: Boolean,
    customPriceRub: Int? = null,
    appliedPromoCode: String? = null,
    onSelect: () -> Unit
) {
    val hasCustomPrice = !appliedPromoCode.isNullOrEmpty()
    // Example: with a code applied and customPriceRub 1000, a 6000 tariff shows 1000. With a code
    // applied but customPriceRub null, it shows 6000 yet keeps the promo styling.
    val finalPriceRub = if (hasCustomPrice && customPriceRub != null) customPriceRub else tariff.priceRub

    // Highlighted cards always get the primary border; others switch to it only when a promo is
    // applied. The border width below follows the same rule, 2.dp versus 1.dp.
    val borderColor = if (tariff.isHighlighted) AppColors.primary else (if (hasCustomPrice) AppColors.primary else AppColors.cardBorder)
    // Highlighted cards fade from a dark tint at the top down to the surface colour.
    val cardGradient = if (tariff.isHighlighted) {
        Brush.verticalGradient(
            listOf(Color(0xFF2A2315), AppColors.surface)
        )
    } else {
        // A two-stop gradient of one colour gives a flat fill while keeping cardGradient a Brush
        // for the single background call.
        Brush.linearGradient(
            listOf(AppColors.surface, AppColors.surface)
        )
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (tariff.isHighlighted || hasCustomPrice) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(cornerLarge)
            ),
        shape = RoundedCornerShape(cornerLarge)
    ) {
        // Background is applied before padding, so the gradient also covers the 20.dp inset.
        Box(
            modifier = Modifier
                .background(cardGradient)
                .padding(20.dp)
        ) {
            // Example promo badge: code ABC at price 1000 reads "🏷️ ПРОМОКОД ABC (1000 ₽)" on
            // every card, replacing even the highlighted card's own badge.
            Column {
                // Badge tag rendering if present or custom applied promo
                val computedBadgeText = if (hasCustomPrice) {
                    "🏷️ ПРОМОКОД $appliedPromoCode ($finalPriceRub ₽)"
                } else {
                    // Without a promo, the tariff's own badge is used; a null badgeText hides both
                    // the badge and its spacer.
                    tariff.badgeText
                }

                if (computedBadgeText != null) {
                    // Promo badges use the success colour; the tariff's own badge uses the primary
                    // colour.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = if (hasCustomPrice) AppColors.success else AppColors.primary
                    ) {
                        Text(
                            text = computedBadgeText,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Black,
                            color = Color.Black,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // Header items
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = tariff.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = AppColors.textPrimary
                    )
                    Column(horizontalAlignment = Alignment.End) {
                        // Uses finalPriceRub, so the headline price already reflects a promo.
                        Text(
                            text = "$finalPriceRub ₽/год",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Black,
                            color = AppColors.primary
                        )
                        // The struck-through list price appears only when a promo price exists and
                        // differs. For example, customPriceRub 3000 on the 3000 basic card shows
                        // no second line.
                        if (hasCustomPrice && customPriceRub != null && customPriceRub != tariff.priceRub) {
                            Text(
                                text = "${tariff.priceRub} ₽",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    textDecoration = androidx.compose.ui.text.style.TextDecoration.LineThrough
                                ),
                                color = AppColors.textMuted
                            )
                        }
                    }
                }
                Text(
                    text = tariff.hivesLimit,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = AppColors.textMuted,
                    modifier = Modifier.padding(top = 2.dp, bottom = 14.dp)
                )

                Divider(thickness = 1.dp, color = AppColors.cardBorder)
                Spacer(modifier = Modifier.height(14.dp))

                // Features list of parameters
                tariff.features.forEach { feat ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 4.dp)
                    ) {
                        // The icon is decorative, so contentDescription is null and accessibility
                        // services skip it.
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = AppColors.primary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = feat,
                            style = MaterialTheme.typography.bodyMedium,
                            color = AppColors.textSecondary
                        )
                    }
                }

                // The button below is disabled only during a payment request from any card; promo
                // validation does not disable it.
                Spacer(modifier = Modifier.height(20.dp))

                // Checkout Control Button
                Button(
                    onClick = onSelect,
                    enabled = !isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(touchTargetMinHeight),
                    shape = RoundedCornerShape(cornerSmall),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (hasCustomPrice) Color(0xFF15803D) else AppColors.primary,
                        contentColor = Color.White
                    )
                ) {
                    // Example labels: without a promo the 9000 tariff reads "ВЫБРАТЬ ТАРИФ (9000
                    // ₽)"; with promo price 1000 it reads "ОПЛАТИТЬ 1000 ₽ / ГОД". The price is
                    // display only, since onSelect receives no arguments.
                    Text(
                        text = if (hasCustomPrice) "ОПЛАТИТЬ $finalPriceRub ₽ / ГОД" else "ВЫБРАТЬ ТАРИФ ($finalPriceRub ₽)",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Black,
                        color = Color.White
                    )
                }
            }
        }
    }
}
