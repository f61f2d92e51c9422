package com.norsavia

import android.app.Application
import com.norsavia.data.OnboardingManager
import com.norsavia.network.NetworkClient
import com.norsavia.telemetry.CrashHandler
import com.norsavia.ui.AppColors
import dagger.hilt.android.HiltAndroidApp

/**
 * The app's start: the network client reads the session's token, and the crash handler saves a
 * crash for the next start (init also sends a report saved by an earlier crash). The theme chosen in
 * settings is restored.
 */
@HiltAndroidApp(Application::class)
class ApiaryApplication : Hilt_ApiaryApplication() {
    override fun onCreate() {
        super.onCreate()
        NetworkClient.init(this)
        CrashHandler.init(this)
        AppColors.isDarkMode = OnboardingManager.getInstance(this).isDarkMode
    }
}
