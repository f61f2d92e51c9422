/*
 * Form values are copied from OnboardingManager into local Compose states once, edited in memory,
 * and written back only when the save button is pressed. Leaving through back or cancel drops
 * unsaved edits. The tick beside each step heading is read from the manager's saved flags, and
 * progress is read back after saving. Location is the one step taken from the database: the
 * current apiary is found by matching the view model's selected id against its apiary list flow.
 */
package com.norsavia.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norsavia.data.OnboardingManager
import com.norsavia.viewmodel.ApiaryViewModel

/**
 * The apiary passport: five steps (location, hives, breed, plans, method) kept in
 * OnboardingManager. Saving stores the fields and marks each step whose answer is given; the
 * location step is done once the current apiary has coordinates. At 100 % the reward can be
 * claimed, once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApiaryPassportScreen(viewModel: ApiaryViewModel, onBack: () -> Unit, onLocationPicker: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one manager reference across recompositions.
    val manager = remember { OnboardingManager.getInstance(context) }
    val apiaryId by viewModel.apiaryIdFlow.collectAsState()
    val apiaries by viewModel.allApiaries.collectAsState()
    // This is null while the list is empty or when no apiary matches the id, and then hasLocation
    // is false.
    val apiary = apiaries.firstOrNull { it.id == apiaryId }
    // Both coordinates must be set: latitude 55.7 with a null longitude counts as no location.
    // After the first check apiary smart-casts to non-null.
    val hasLocation = apiary?.latitude != null && apiary.longitude != null

    // Each field takes its stored value only once. remember has no keys, so later changes in the
    // manager do not refresh these values while the screen stays composed.
    val hiveSystem = remember { mutableStateOf(manager.passportHiveSystem) }
    val frameType = remember { mutableStateOf(manager.passportFrameType) }
    val frameCount = remember { mutableStateOf(manager.passportFrameCount) }
    val apiariesCount = remember { mutableStateOf(manager.passportApiariesCount) }
    val breed = remember { mutableStateOf(manager.passportBeeBreed) }
    // The goal is held as text so that the field can be emptied; a stored 0 shows as "0".
    val honeyGoal = remember { mutableStateOf(manager.passportHoneyGoalKg.toString()) }
    val incomeProfile = remember { mutableStateOf(manager.passportIncomeProfile) }
    val method = remember { mutableStateOf(manager.passportBeekeepingMethod) }
    // Kept locally so that the bar and the reward check update right after saving; the value is
    // always taken from the manager's passportProgressPercent, never computed here.
    var progress by remember { mutableIntStateOf(manager.passportProgressPercent) }
    // A local copy, so the claim button disappears at once after the tap.
    var rewardClaimed by remember { mutableStateOf(manager.hasClaimedPassportReward) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ApiaryPassportScreenSingletons.title(currentComposer, 0) },
                navigationIcon = {
                    IconButton(onClick = onBack) { ApiaryPassportScreenSingletons.backIcon(currentComposer, 0) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Заполнено: $progress%", color = AppColors.primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
            // Dividing by 100 gives the indicator's fraction: 60 % fills 0.6 of the bar.
            LinearProgressIndicator(progress = progress / 100f, modifier = Modifier.fillMaxWidth(), color = AppColors.primary, trackColor = AppColors.cardBorder)

            // The tick shows the saved flag, not the current input, so typing alone does not
            // change it. The flags are plain properties, read again only when this column
            // recomposes, for example when saving changes progress.
            StepTitle("1. 📍 Местоположение пасеки", manager.step1LocationCompleted)
            Text(
                if (hasLocation) "Координаты: %.5f, %.5f".format(apiary!!.latitude, apiary.longitude) else "Точка на карте не указана",
                color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall
            )
            // The point is picked on another screen. New coordinates arrive through the apiaries
            // flow, but step 1 is marked only at the next save.
            OutlinedButton(onClick = onLocationPicker, shape = RoundedCornerShape(cornerSmall)) {
                Text("УКАЗАТЬ НА КАРТЕ", color = AppColors.primary, fontWeight = FontWeight.Bold)
            }

            StepTitle("2. 🏠 Ульи и рамки", manager.step2HivesCompleted)
            PassportField("Система ульев", hiveSystem)
            PassportField("Тип рамки", frameType)
            PassportField("Количество рамок", frameCount)
            // These are free text. Only a non-blank value counts toward step 2, and the value is
            // trimmed on save.
            PassportField("Количество точков", apiariesCount)

            StepTitle("3. 🐝 Порода пчёл", manager.step3BreedCompleted)
            PassportField("Порода", breed)

            StepTitle("4. 🍯 Планы на сезон", manager.step4PlansCompleted)
            // The filter, not the number keyboard, enforces digits: typing "12a5" keeps "125", and
            // pasting "1 000" keeps "1000".
            OutlinedTextField(
                value = honeyGoal.value,
                onValueChange = { honeyGoal.value = it.filter(Char::isDigit) },
                label = { ApiaryPassportScreenSingletons.honeyGoalLabel(currentComposer, 0) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            PassportField("Направление пасеки", incomeProfile)

            StepTitle("5. 📘 Метод пчеловождения", manager.step5MethodCompleted)
            PassportField("Метод", method)

            Spacer(Modifier.height(8.dp))
            // Fields are stored before the step flags because step 4 reads passportHoneyGoalKg
            // back after it is set. An empty or overflowing text such as "99999999999" turns into
            // 0 and leaves step 4 open. Step 2 needs all four fields, so a blank frame count keeps
            // it open. Progress is read last so that it reflects the flags just written.
            Button(
                onClick = {
                    manager.passportHiveSystem = hiveSystem.value.trim()
                    manager.passportFrameType = frameType.value.trim()
                    manager.passportFrameCount = frameCount.value.trim()
                    manager.passportApiariesCount = apiariesCount.value.trim()
                    manager.passportBeeBreed = breed.value.trim()
                    manager.passportHoneyGoalKg = honeyGoal.value.toIntOrNull() ?: 0
                    manager.passportIncomeProfile = incomeProfile.value.trim()
                    manager.passportBeekeepingMethod = method.value.trim()
                    manager.step1LocationCompleted = hasLocation
                    manager.step2HivesCompleted = listOf(hiveSystem, frameType, frameCount, apiariesCount).all { it.value.isNotBlank() }
                    manager.step3BreedCompleted = breed.value.isNotBlank()
                    manager.step4PlansCompleted = manager.passportHoneyGoalKg > 0 && incomeProfile.value.isNotBlank()
                    manager.step5MethodCompleted = method.value.isNotBlank()
                    progress = manager.passportProgressPercent
                    Toast.makeText(context, "Паспорт пасеки сохранён", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth().height(touchTargetMinHeight),
                shape = RoundedCornerShape(cornerSmall),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) { ApiaryPassportScreenSingletons.saveAndContinueLabel(this) }

            // The claim button is shown only at exactly 100 and before any claim. The claim is
            // stored in the manager, so the button does not return on a later visit.
            if (progress == 100 && !rewardClaimed) {
                Button(
                    onClick = {
                        manager.hasClaimedPassportReward = true
                        rewardClaimed = true
                        Toast.makeText(context, "Награда получена! Сертификат пасеки ваш.", Toast.LENGTH_LONG).show()
                    },
                    modifier = Modifier.fillMaxWidth().height(touchTargetMinHeight),
                    shape = RoundedCornerShape(cornerSmall),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.success)
                ) { ApiaryPassportScreenSingletons.claimRewardLabel(this) }
            }
            // This note follows the claim flag alone, so it stays even if progress later drops
            // below 100.
            if (rewardClaimed) {
                Text("🏆 Награда за паспорт пасеки получена", color = AppColors.success, fontWeight = FontWeight.Bold)
            }

            // Cancel works like back: edits that were not saved never reach the manager.
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                ApiaryPassportScreenSingletons.cancelLabel(this)
            }
        }
    }
}

/**
 * The prefix shows the step's state: "✅ " when done, "⬜ " otherwise.
 */
@Composable
private fun StepTitle(title: String, done: Boolean) {
    Text(
        (if (done) "✅ " else "⬜ ") + title,
        color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * A single-line field that writes straight into the caller's state holder; nothing is stored until
 * save runs.
 */
@Composable
private fun PassportField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
