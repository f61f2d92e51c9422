/*
 * Keeps the login token, email, apiary id and voice settings in one private SharedPreferences file
 * behind a process-wide singleton. getInstance builds it from the application context, so an
 * Activity passed in is not held. Each setter writes with apply, which updates the in-memory
 * values at once and saves to disk in the background. Creating the instance turns hands-free mode
 * off, and setHandsFreeMode starts or stops ContinuousRecordService to match the saved flag.
 */
package com.norsavia.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.norsavia.sync.ContinuousRecordService
import com.norsavia.utils.stopRecordingService

class SessionManager(private val context: Context) {

    companion object {
        /**
         * Renaming the file name or any key leaves values already saved under the old name unread.
         */
        private const val PREF_NAME = "apiary_voice_prefs"
        private const val KEY_JWT_TOKEN = "jwt_token"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_APIARY_ID = "apiary_id"
        private const val KEY_USE_NATIVE_STT = "use_native_stt"

        /**
         * Volatile makes the instance written inside the lock visible to other threads doing the
         * unlocked first check.
         */
        @Volatile
        private var INSTANCE: SessionManager? = null

        fun getInstance(context: Context): SessionManager {
            // Checked again inside the lock, so a second thread that passed the first check
            // gets the instance the first one built.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SessionManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_JWT_TOKEN, token).apply()
    }

    fun getToken(): String? {
        return prefs.getString(KEY_JWT_TOKEN, null)
    }

    fun saveEmail(email: String) {
        prefs.edit().putString(KEY_USER_EMAIL, email).apply()
    }

    fun getEmail(): String? {
        return prefs.getString(KEY_USER_EMAIL, null)
    }

    fun saveApiaryId(apiaryId: String) {
        prefs.edit().putString(KEY_APIARY_ID, apiaryId).apply()
    }

    fun getApiaryId(): String? {
        return prefs.getString(KEY_APIARY_ID, null)
    }

    // Master STT Configuration
    fun setUseNativeStt(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_USE_NATIVE_STT, enabled).apply()
    }

    fun isNativeSttEnabled(): Boolean {
        // A flag that was never set reads as false, so native STT is off by default.
        return prefs.getBoolean(KEY_USE_NATIVE_STT, false)
    }

    // Field Mode Configurations
    init {
        // Сброс режима hands-free при создании
        prefs.edit().putBoolean("hands_free_mode", false).apply()
    }

    fun setHandsFreeMode(enabled: Boolean) {
        prefs.edit().putBoolean("hands_free_mode", enabled).apply()
        // The hands-free (Vosk) recording service follows this setting.
        if (enabled) ContextCompat.startForegroundService(context, Intent(context, ContinuousRecordService::class.java))
        else stopRecordingService(context)
    }

    fun isHandsFreeMode(): Boolean {
        return prefs.getBoolean("hands_free_mode", false)
    }

    fun setVoskAudioMode(enabled: Boolean) {
        prefs.edit().putBoolean("vosk_audio_mode", enabled).apply()
    }

    fun isVoskAudioMode(): Boolean {
        return prefs.getBoolean("vosk_audio_mode", false)
    }

    fun clearSession() {
        // Removes every key, including the STT and mode flags, so afterwards all getters return
        // null and all flags read false.
        prefs.edit().clear().apply()
    }
}
