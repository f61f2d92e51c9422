package com.norsavia

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.norsavia.network.SessionManager
import com.norsavia.ui.MainNavHost
import com.norsavia.viewmodel.ApiaryViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * The one screen host: the shared ApiaryViewModel comes from Hilt, and a stored token opens the
 * voice hub instead of the login screen.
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

        val startDestination = if (SessionManager.getInstance(this).getToken().isNullOrBlank()) "login" else "voice_hub"
        setContent { MainNavHost(viewModel, startDestination) }
    }
}
