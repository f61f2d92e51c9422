package com.norsavia

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.norsavia.data.OnboardingManager
import com.norsavia.network.SessionManager
import com.norsavia.ui.AppColors
import com.norsavia.ui.MainNavHost
import com.norsavia.ui.Routes
import com.norsavia.viewmodel.ApiaryViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * The one screen host: the shared ApiaryViewModel comes from Hilt, and a stored token opens the
 * voice hub instead of the login screen (the onboarding first, until the starter guide is seen).
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val viewModel: ApiaryViewModel by viewModels()

    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recording needs the microphone; the recording service shows a notification.
        val wanted = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) permissionRequest.launch(wanted.toTypedArray())

        val startDestination = when {
            SessionManager.getInstance(this).getToken().isNullOrBlank() -> "login"
            !OnboardingManager.getInstance(this).hasSeenStarterGuide -> Routes.ONBOARDING
            else -> "voice_hub"
        }
        setContent {
            // Material's scheme follows the app's dark/light switch, in the app's own action and
            // background colours.
            val scheme = if (AppColors.isDarkMode) darkColorScheme() else lightColorScheme()
            MaterialTheme(colorScheme = scheme.copy(primary = AppColors.Primary, onPrimary = Color.White,
                background = AppColors.Background, surface = AppColors.Surface)) {
                MainNavHost(viewModel, startDestination)
            }
        }
    }
}
