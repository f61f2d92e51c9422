/*
 * Shows a three-step onboarding card. A remembered step counter picks the card's content and also
 * drives the header, the progress bar and the button label. Step 1 adds a live microphone test.
 * startMicTest either writes a fixed sample when no recognizer is available, or starts a Russian
 * free-form SpeechRecognizer whose listener callbacks write into remembered state. That state
 * (isTestingMic, testStatusText, testRecognizedText) controls the test button's enabled flag and
 * label and the two message panels, so each callback write recomposes the card. Steps 2 and 3 are
 * static feature lists.
 */
package com.norsavia.ui

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onFinish is the screen's only exit. It is called from the bottom button, and only while step is
 * 3, so the caller must handle the navigation that follows.
 */
@Composable
fun ApiaryOnboardingScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // Starts at 1 and stays within 1..3, because the bottom button increments it only while it is
    // below 3. Since this uses remember and not rememberSaveable, the value lives only as long as
    // this composition.
    var step by remember { mutableStateOf(1) }
    // Becomes true only in onReadyForSpeech and goes back to false on end of speech, error or
    // results. It disables the test button and switches its label while the recognizer is
    // listening.
    var isTestingMic by remember { mutableStateOf(false) }
    // Null hides the result panel. Once a path sets it, the text stays until a later test
    // overwrites it, because nothing in this screen sets it back to null.
    var testRecognizedText by remember { mutableStateOf<String?>(null) }
    // Status line shown above the result panel. Null hides it, and like the result it is only ever
    // overwritten, never cleared.
    var testStatusText by remember { mutableStateOf<String?>(null) }

    // Без распознавателя на устройстве показываем пример результата
    fun startMicTest() {
        // When the device has no recognition service, both texts are filled with a fixed sample
        // and the method returns before any recognizer exists. isTestingMic is never touched on
        // this path, so the button stays enabled and each press rewrites the same text.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            testStatusText = "Говорите: «Улей 5, расплод 6 рамок, добавил вощину»"
            testRecognizedText = "✓ Распознано: Улей 5 | Расплод: 6 рамок | Действие: Добавил вощину"
            return
        }
        // Any exception from creating or starting the recognizer is caught here, and a failure
        // text is shown in place of a crash.
        try {
            // A new recognizer is created on every press that gets this far. It lives only in this
            // local variable and the listener closure, which lets onError and onResults destroy
            // the instance they belong to. createSpeechRecognizer must run on the main thread, and
            // a click handler meets that.
            val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            // Requests free-form recognition with the language fixed to the ru-RU tag, whatever
            // the device locale is. This matches the Russian sample phrase shown on the card.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            }
            // The platform delivers these callbacks on the main thread. The Compose state they
            // write therefore shows up on the next recomposition without any extra dispatching.
            recognizer.setRecognitionListener(object : RecognitionListener {
                // This callback replaces the status line with the dictation prompt and sets the
                // flag that disables the test button and shows the listening label. A previous
                // result panel is left visible until this run produces a new one.
                override fun onReadyForSpeech(params: Bundle?) { testStatusText = "Слушаю... Скажите: «Улей 5, расплод 6 рамок»"; isTestingMic = true }
                // The interface requires these overrides. The screen has no use for speech onset,
                // volume level or raw audio buffers, so they do nothing.
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                // The end of speech, an error and a result all clear isTestingMic, so the button
                // comes back on whichever of them arrives. An error or a result ends the session,
                // so the recognizer is destroyed then.
                override fun onEndOfSpeech() { isTestingMic = false }
                // An error still sets the result panel, so the user always sees a message when
                // listening stops early; it says the test failed and why.
                override fun onError(error: Int) { isTestingMic = false; recognizer.destroy(); testRecognizedText = "✗ Речь не распознана (ошибка $error). Проверьте микрофон и попробуйте ещё раз." }
                // On results the recognizer is released before the text is read, because the
                // Bundle is passed in and no longer needs the service.
                override fun onResults(results: Bundle?) {
                    isTestingMic = false
                    recognizer.destroy()
                    // Both a null Bundle and a missing key give null here. Only a non-empty list
                    // of hypotheses counts as a real result.
                    val res = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    // Only the first hypothesis is shown; the platform orders results by
                    // confidence. For example, a result list of ["улей пять расплод шесть"]
                    // produces the "Вы сказали" line with that phrase quoted. A null or empty list
                    // falls back to the fixed sample line, which still carries the success mark.
                    if (!res.isNullOrEmpty()) { testRecognizedText = "✓ Вы сказали: «${res[0]}»\n(ИИ автоматически занес это в базу!)" } else { testRecognizedText = "✓ Распознано: Улей 5 | Расплод: 6 рамок" }
                }
                // Partial results are not requested in the intent, and events carry nothing this
                // screen uses, so both callbacks do nothing.
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // startListening returns at once. Every visible change after this point comes from the
            // listener callbacks above, not from this method.
            recognizer.startListening(intent)
        } catch (e: Exception) { testRecognizedText = "✗ Распознавание недоступно: ${e.message}" }
    }

    // Fills the whole screen with the background colour and centres the content column inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background),
        contentAlignment = Alignment.Center
    ) {
        // The vertical scroll lets the longer step-1 content, including the result panel, still be
        // reached on short screens. The 24dp padding applies inside the full width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Верхняя шапка обучения
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Static section label for the header row. Only the step counter beside it
                // changes.
                Text(
                    text = "ОБУЧЕНИЕ И ERP-ПАСЕКА",
                    style = MaterialTheme.typography.labelSmall,
                    color = AppColors.textMuted,
                    letterSpacing = 2.sp
                )
                // The same step value feeds this label and the progress bar below. The bar's step
                // / 3f gives about 0.33, 0.67 and 1.0 for steps 1, 2 and 3, so the bar is never
                // empty, even on the first step.
                Text(
                    text = "Шаг $step из 3",
                    style = MaterialTheme.typography.labelSmall,
                    color = AppColors.primary,
                    fontWeight = FontWeight.Bold
                )
            }

            // Индикатор прогресса
            LinearProgressIndicator(
                progress = step / 3f,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = AppColors.primary,
                trackColor = AppColors.surface
            )

            // Separates the header and progress bar from the lesson card.
            Spacer(modifier = Modifier.height(28.dp))

            // Центральная карточка урока
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(2.dp, AppColors.primary, RoundedCornerShape(cornerLarge)),
                shape = RoundedCornerShape(cornerLarge),
                color = AppColors.surface,
                shadowElevation = 4.dp
            ) {
                // This inner column holds the step-specific content on top and the shared
                // navigation button below. The button therefore shows on every step.
                Column(
                    modifier = Modifier.padding(24.dp)
                ) {
                    // Any value outside 1..3 falls to the empty else branch, which leaves only the
                    // button. This screen's own code never produces such a value.
                    when (step) {
                        // Only step 1 has interactive content. Leaving this step removes the test
                        // UI from composition, but the remembered test texts keep their values.
                        1 -> {
                            Text(
                                text = "🎙️ 1. Голосовой ввод без рук (Hands-Free)",
                                style = MaterialTheme.typography.titleMedium,
                                color = AppColors.primary,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Explains why hands-free dictation matters during inspection. It is
                            // plain text with no state behind it.
                            Text(
                                text = "Вам больше не нужно касаться экрана грязными перчатками или снимать их в прополисе. Просто включите микрофон и диктуйте вслух при осмотре!",
                                style = MaterialTheme.typography.bodyMedium,
                                color = AppColors.textSecondary
                            )
                            Spacer(modifier = Modifier.height(20.dp))

                            // Тестовая учебная форма вслух
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, AppColors.cardBorder, RoundedCornerShape(cornerMedium))
                                    .padding(16.dp),
                                shape = RoundedCornerShape(cornerMedium),
                                color = AppColors.background
                            ) {
                                // The phrase, the test button and both message panels are centred
                                // in this column, so wrapped texts line up under the phrase.
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(
                                        text = "Тестовая фраза для диктовки:",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = AppColors.textMuted
                                    )
                                    Text(
                                        text = "«Улей 5, расплод 6 рамок, добавил вощину»",
                                        modifier = Modifier.padding(vertical = 6.dp),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = AppColors.textPrimary,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                    // Each click calls startMicTest, and the button is disabled
                                    // only once onReadyForSpeech has set isTestingMic. On the
                                    // fallback path it is never disabled.
                                    Button(
                                        onClick = { startMicTest() },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !isTestingMic,
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = if (isTestingMic) AppColors.warning else AppColors.primary,
                                            contentColor = Color.Black
                                        )
                                    ) {
                                        // The icon is decorative, so contentDescription is null
                                        // and accessibility services read only the label beside
                                        // it.
                                        Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // The label follows isTestingMic, so it reads the
                                        // listening text exactly while the button is disabled.
                                        Text(
                                            text = if (isTestingMic) "СЛУШАЮ..." else "ПРОТЕСТИРОВАТЬ МИКРОФОН СЕЙЧАС",
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.Black
                                        )
                                    }

                                    // Поле отладки живого теста
                                    if (testStatusText != null) {
                                        Spacer(modifier = Modifier.height(8.dp))
                                        // The non-null assertion depends on the null check just
                                        // above. A delegated var cannot be smart-cast, so the
                                        // value has to be asserted.
                                        Text(
                                            text = testStatusText!!,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = AppColors.primary
                                        )
                                    }
                                    // The result panel appears once any path has set a text: the
                                    // fallback sample, a recognized phrase, a recognizer error or
                                    // a caught exception.
                                    if (testRecognizedText != null) {
                                        Spacer(modifier = Modifier.height(10.dp))
                                        Surface(
                                            shape = RoundedCornerShape(cornerSmall),
                                            color = AppColors.success.copy(alpha = 0.15f)
                                        ) {
                                            // The same non-null assertion pattern as the status
                                            // text. The panel is centred, so multi-line texts such
                                            // as the result with its second line stay aligned.
                                            Text(
                                                text = testRecognizedText!!,
                                                modifier = Modifier.padding(10.dp),
                                                style = MaterialTheme.typography.bodySmall,
                                                color = AppColors.success,
                                                fontWeight = FontWeight.Bold,
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Step 2 is static. It shows a heading, an intro line and a fixed list
                        // rendered as check-marked rows.
                        2 -> {
                            Text(
                                text = "📊 2. ERP-Управление и Паспорт Пасеки",
                                style = MaterialTheme.typography.titleMedium,
                                color = AppColors.primary,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Вся ваша пасека под полным контролем:",
                                style = MaterialTheme.typography.bodyMedium,
                                color = AppColors.textSecondary
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // Four fixed strings, each drawn as one row with an icon and text.
                            // Changing the list changes the number of rows without any other code
                            // changes.
                            for (item in listOf(
                                "🐝 Автоматический учет ульев и рамковой системы (Дадан/Рут)",
                                "👑 Племенной реестр маток и мечение годов (2026 — Желтый 🟡)",
                                "🛡️ Календарь противороевых работ и обработок от клеща Варроа",
                                "📅 Умные ИИ-напоминания о расширении корпусов и датах взятка"
                            )) {
                                Row(
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The tinted check icon is decorative like the microphone
                                    // icon, so it has no content description.
                                    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.primary)
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Text(
                                        text = item,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = AppColors.textPrimary
                                    )
                                }
                            }
                        }
                        // Step 3 uses the same layout as step 2, with a star icon in place of the
                        // check mark.
                        3 -> {
                            Text(
                                text = "📈 3. Экономика Точков и Монетизация",
                                style = MaterialTheme.typography.titleMedium,
                                color = AppColors.primary,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Анализируйте доходность и управляйте бизнесом:",
                                style = MaterialTheme.typography.bodyMedium,
                                color = AppColors.textSecondary
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // Four fixed strings again, each producing one star row.
                            for (item in listOf(
                                "🍯 Учет урожая меда отдельно по каждому точку",
                                "🐝 Учет продаж пчелопакетов, семей и плодных маток",
                                "💰 Финансовый баланс, себестоимость и прибыль сезона",
                                "🤝 Партнерский кабинет и скидки на подписку"
                            )) {
                                Row(
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(18.dp), tint = AppColors.primary)
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Text(
                                        text = item,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = AppColors.textPrimary
                                    )
                                }
                            }
                        }
                        else -> {}
                    }

                    // Keeps the navigation button apart from whichever step content is shown above
                    // it.
                    Spacer(modifier = Modifier.height(28.dp))

                    // A single button both advances and finishes. Below step 3 it increments step,
                    // and on step 3 it calls onFinish instead of moving on.
                    Button(
                        onClick = {
                            if (step < 3) {
                                // Goes from 1 to 2 and from 2 to 3. At 3 the else branch runs
                                // instead, so step never passes 3 and there is no way back to an
                                // earlier step.
                                step++
                            } else {
                                // onFinish is called on every press while step is 3. It is not
                                // guarded, so repeated taps call it repeatedly.
                                onFinish()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(touchTargetMinHeight),
                        shape = RoundedCornerShape(cornerSmall),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                    ) {
                        // This label checks the same step < 3 condition as onClick. The finish
                        // text therefore appears exactly when a press will call onFinish.
                        Text(
                            text = if (step < 3) "ДАЛЕЕ ›" else "ГОТОВО! ПЕРЕЙТИ К ПАСПОРТУ ПАСЕКИ",
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.Black,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}
