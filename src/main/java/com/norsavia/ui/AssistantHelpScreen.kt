/*
 * Renders a scrollable help page about the voice assistant and about hive merge and split, with
 * two buttons that restart a guided tutorial. AssistantHelpScreen builds a Scaffold with a top bar
 * and two cards, and fills each card with fixed text laid out by ModeDescription or
 * ReorgDescription. Each button runs the same three steps in order: it clears a "seen" flag on the
 * OnboardingManager singleton for this context, asks the view model to start a tutorial by key,
 * then calls onBack. The screen keeps no state of its own apart from its scroll position.
 */
package com.norsavia.ui

import androidx.compose.foundation.background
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.data.OnboardingManager
import com.norsavia.viewmodel.ApiaryViewModel

/**
 * Help screen with two cards: the first explains the three voice modes and what each produces, the
 * second explains hive merge and split. Each card ends with a button that replays its guided
 * tutorial and then leaves this screen through onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssistantHelpScreen(viewModel: ApiaryViewModel, onBack: () -> Unit) {
    // Read once per composition. It is used only inside the button lambdas to reach
    // OnboardingManager, and it is also a remember key for them.
    val context = LocalContext.current
    // The Scaffold passes in padding that accounts for the top bar. The body column applies that
    // padding, then its own 24dp, and only then verticalScroll, so the scrolling content starts
    // below the bar and both paddings stay outside the scrolled area.
    Scaffold(
        containerColor = AppColors.Background,
        topBar = {
            TopAppBar(
                title = { AssistantHelpTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // This back action calls onBack directly and leaves both onboarding flags
                        // untouched, unlike the two tutorial buttons.
                        AssistantHelpBackIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.Surface)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // 🎯 ЧТО ЭТО ТАКОЕ?
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cornerMedium),
                color = AppColors.Surface,
                shadowElevation = 4.dp
            ) {
                // spacedBy puts 20dp between every child, and dividers and spacers count as
                // children too.
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    Text("ДОБРО ПОЖАЛОВАТЬ В APIARY VOICE", color = AppColors.Primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                    Text("Ваш голосовой помощник для работы «в поле». Забудьте про блокноты — управляйте пасекой голосом, не снимая перчаток.", color = AppColors.TextPrimary, lineHeight = 24.sp, style = MaterialTheme.typography.bodyLarge)
                    
                    Divider(color = AppColors.Background)
                    
                    Text("ТРИ РЕЖИМА — ТРИ СИЛЫ:", color = AppColors.TextMuted, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                    
                    // The arguments are positional: badge text, title, accent colour, description,
                    // then an example without its label. The three modes use Primary, Info and
                    // Success.
                    ModeDescription("1", "ОСМОТР", AppColors.Primary, "Диктуйте что видите: расплод, корм, матку, маточники. Приложение само разберёт данные и запишет в журнал с построением схемы гнезда.", "«Улей 5, три рамки печатного расплода, матка сеет, корма мало — нужно расширить гнездо».")
                    
                    ModeDescription("2", "МАСТЕР", AppColors.Info, "Управление пасекой. Создавайте ульи, регистрируйте маток, планируйте задачи и реорганизацию — всё голосом. Команды выполняются автоматически.", "«Создай улей номер 12 и добавь туда плодную матку карнику».")
                    
                    ModeDescription("3", "ВОПРОС", AppColors.Success, "Спрашивайте о состоянии пасеки. Вы получите развёрнутый ответ на основе всей истории ваших реальных осмотров.", "«Сколько у меня слабых ульев?» или «В каких ульях есть маточники?».")
                    
                    Divider(color = AppColors.Background)
                    
                    Text("ЧТО ПРОИЗОЙДЁТ ПОСЛЕ ЗАПИСИ:", color = AppColors.TextMuted, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                    // The three paragraphs are joined with "\n\n" into one Text, so they wrap as
                    // one block with a blank line between each.
                    Text(
                        "📋 Осмотр → Появится карточка осмотра со схемой гнезда. Данные по каждому улью: расплод, корм, состояние матки.\n\n" +
                        "📊 Мастер → Команды выполнятся автоматически. Результат и совет появятся в чате. Проверьте вкладку «Работы» для запланированных задач.\n\n" +
                        "💬 Вопрос → Ответ эксперта появится в чате как пузырёк. Для ответа используются данные ваших реальных осмотров.",
                        color = AppColors.TextSecondary, lineHeight = 22.sp, style = MaterialTheme.typography.bodyMedium
                    )

                    Divider(color = AppColors.Background)
                    
                    Text("ПОЧЕМУ ЭТО КРУТО:", color = AppColors.TextMuted, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                    Text(
                        "📡 Полный Офлайн:\nРаботайте в лесу без интернета. Данные сохранятся локально и автоматически отправятся на обработку, как только появится связь.\n\n" +
                        "🐝 Биологический дизайн:\nГолос превращается в наглядную схему гнезда. Вы сразу видите состояние улья по природным цветам.\n\n" +
                        "🎧 Свободные руки:\nВ локальном режиме скажите «начало» — и запись стартует без нажатия на кнопку. «Конец» — остановится.",
                        color = AppColors.TextSecondary, lineHeight = 22.sp, style = MaterialTheme.typography.bodyMedium
                    )

                    // This spacer is a child of the spacedBy column, so the gap above the button
                    // is 20 + 8 + 20 = 48dp.
                    Spacer(modifier = Modifier.height(8.dp))
                    // Keyed on context, viewModel and onBack so the same lambda instance is
                    // kept across recompositions; if any of the three changes, a new lambda is
                    // built that captures the current values instead of stale ones.
                    val sendTutorial = remember(context, viewModel, onBack) {
                        {
                            // The flag is cleared before startTutorial runs, so the manager
                            // already reports the starter guide as unseen while the tutorial
                            // starts.
                            OnboardingManager.getInstance(context).hasSeenStarterGuide = false
                            viewModel.startTutorial("STARTER")
                            // Navigation comes last, so both the flag write and the tutorial
                            // request happen before this screen is left.
                            onBack()
                        }
                    }
                    // Passing the remembered lambda gives the Button the same onClick instance
                    // across recompositions.
                    Button(
                        onClick = sendTutorial,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(cornerMedium),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.Primary)
                    ) {
                        AssistantHelpStarterLabel()
                    }
                }
            }

            // 🔄 РЕОРГАНИЗАЦИЯ
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(cornerMedium),
                color = AppColors.Surface,
                shadowElevation = 4.dp
            ) {
                // This card spaces its children 16dp apart, tighter than the 20dp in the first
                // card.
                Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("РЕОРГАНИЗАЦИЯ УЛЬЕВ", color = AppColors.Info, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
                    Text(
                        "Apiary Voice позволяет объединять и разделять ульи голосом. Все операции требуют ручного подтверждения во вкладке «Работы → РЕОРГ.»",
                        color = AppColors.TextPrimary, lineHeight = 24.sp, style = MaterialTheme.typography.bodyLarge
                    )
                    Divider(color = AppColors.Background)
                    
                    // These are the same five positional arguments as ModeDescription, except the
                    // first is an emoji shown in place of a numbered badge.
                    ReorgDescription(
                        "🔄", "ОБЪЕДИНЕНИЕ (MERGE)", AppColors.Info,
                        "Два улья сливаются в один. Все данные — осмотры, задачи, история маток — объединяются. Можно указать, из какого улья оставить матку.",
                        "«Четвёртый объединить с пятым, матку оставить из четвёртого»."
                    )
                    ReorgDescription(
                        "✂️", "РАЗДЕЛЕНИЕ (SPLIT)", AppColors.Success,
                        "Улей делится на два. Создаётся новый улей с наследованием истории. Идеально для отводков и деления сильных семей.",
                        "«Пятый разделить пополам» или «сделать отводок из пятого»."
                    )

                    Divider(color = AppColors.Background)
                    Text("⚠️ Операции реорганизации необратимы. Перед подтверждением убедитесь, что данные корректны.", color = AppColors.Warning, lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall)

                    // This follows the sendTutorial pattern but clears hasSeenReorgGuide and
                    // passes "REORG". That string key is all that tells startTutorial which
                    // tutorial to run.
                    val sendReorgTutorial = remember(context, viewModel, onBack) {
                        {
                            OnboardingManager.getInstance(context).hasSeenReorgGuide = false
                            viewModel.startTutorial("REORG")
                            onBack()
                        }
                    }
                    // The Info colour matches this card's heading and the merge entry's accent.
                    Button(
                        onClick = sendReorgTutorial,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(cornerMedium),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.Info)
                    ) {
                        AssistantHelpReorgLabel()
                    }
                }
            }

            // Combined with the 20dp spacing, this leaves 52dp below the second card before the
            // column's 24dp padding, so the last button is not flush with the screen edge when
            // scrolled to the end.
            Spacer(Modifier.height(32.dp))
        }
    }
}
/**
 * Lays out one assistant mode as a header row, a description and a shaded example box. num is
 * drawn inside a fixed 24dp circle in white, and title uses the accent colour. Unlike
 * ReorgDescription it is public, so other screens can use it.
 */
@Composable
fun ModeDescription(num: String, title: String, color: Color, desc: String, example: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 24dp size, the CircleShape background and the centred contentAlignment
            // keep the badge text centred inside the circle.
            Box(Modifier.size(24.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
                Text(num, color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.width(12.dp))
            Text(title, color = color, fontWeight = FontWeight.Black, style = MaterialTheme.typography.bodyLarge)
        }
        Text(desc, color = AppColors.TextSecondary, lineHeight = 20.sp, style = MaterialTheme.typography.bodyMedium)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(cornerSmall), color = AppColors.Background) {
            // The label prefix is added here, which is why callers pass only the bare example
            // phrase.
            Text("Пример: $example", modifier = Modifier.padding(12.dp), color = AppColors.TextMuted, style = MaterialTheme.typography.bodySmall.copy(fontStyle = FontStyle.Italic))
        }
    }
}

/**
 * Mirrors ModeDescription, but the header starts with an emoji at 20sp instead of a coloured
 * numbered circle. It is private, so only this screen uses it.
 */
@Composable
private fun ReorgDescription(emoji: String, title: String, color: Color, desc: String, example: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 20.sp)
            Spacer(Modifier.width(12.dp))
            Text(title, color = color, fontWeight = FontWeight.Black, style = MaterialTheme.typography.bodyLarge)
        }
        Text(desc, color = AppColors.TextSecondary, lineHeight = 20.sp, style = MaterialTheme.typography.bodyMedium)
        // The example box matches ModeDescription's exactly, so entries in both cards look alike
        // below the header.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(cornerSmall), color = AppColors.Background) {
            Text("Пример: $example", modifier = Modifier.padding(12.dp), color = AppColors.TextMuted, style = MaterialTheme.typography.bodySmall.copy(fontStyle = FontStyle.Italic))
        }
    }
}
