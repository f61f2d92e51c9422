/*
 * Stores onboarding flags and apiary-passport settings as key-value pairs in one private
 * SharedPreferences file. Each property's getter reads its key with a default, and its setter
 * writes the key back with apply(). Callers get a shared instance through getInstance. The five
 * step flags feed the derived passportProgressPercent, and the passport fields hold the user's
 * chosen settings.
 */
package com.norsavia.data

import android.content.Context
import android.content.SharedPreferences

class OnboardingManager(context: Context) {
    /**
     * Every property reads and writes through this handle, and MODE_PRIVATE limits the file to
     * this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("apiary_onboarding", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_STARTER_GUIDE = "has_seen_starter_guide"
        private const val KEY_REORG_GUIDE = "has_seen_reorg_guide"

        // @Volatile makes a write to instance on one thread visible to others before the unlocked
        // null check in getInstance.
        @Volatile
        private var instance: OnboardingManager? = null

        fun getInstance(context: Context): OnboardingManager {
            // The fast path returns an existing instance without locking. The second null check
            // inside synchronized stops two threads that both saw null from each creating a
            // manager.
            return instance ?: synchronized(this) {
                // The application context is kept rather than the caller's, so a process-long
                // object does not hold on to an Activity.
                instance ?: OnboardingManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * apply() updates the in-memory value at once, so the next get sees it, while the disk write
     * runs in the background and reports no failure.
     */
    var hasSeenStarterGuide: Boolean
        get() = prefs.getBoolean(KEY_STARTER_GUIDE, false)
        set(value) = prefs.edit().putBoolean(KEY_STARTER_GUIDE, value).apply()

    /**
     * Unlike the other flags this defaults to true, so dark mode is on until it is set to false.
     */
    var isDarkMode: Boolean
        get() = prefs.getBoolean("app_is_dark_mode", true)
        set(value) = prefs.edit().putBoolean("app_is_dark_mode", value).apply()

    var hasSeenReorgGuide: Boolean
        get() = prefs.getBoolean(KEY_REORG_GUIDE, false)
        set(value) = prefs.edit().putBoolean(KEY_REORG_GUIDE, value).apply()

    // --- Пасека за 5 шагов (Паспорт пасеки) ---
    var step1LocationCompleted: Boolean
        get() = prefs.getBoolean("passport_step1", false)
        set(value) = prefs.edit().putBoolean("passport_step1", value).apply()

    var step2HivesCompleted: Boolean
        get() = prefs.getBoolean("passport_step2", false)
        set(value) = prefs.edit().putBoolean("passport_step2", value).apply()

    var step3BreedCompleted: Boolean
        get() = prefs.getBoolean("passport_step3", false)
        set(value) = prefs.edit().putBoolean("passport_step3", value).apply()

    var step4PlansCompleted: Boolean
        get() = prefs.getBoolean("passport_step4", false)
        set(value) = prefs.edit().putBoolean("passport_step4", value).apply()

    var step5MethodCompleted: Boolean
        get() = prefs.getBoolean("passport_step5", false)
        set(value) = prefs.edit().putBoolean("passport_step5", value).apply()

    /**
     * This is stored apart from the step flags, so reaching 100 percent does not change it by
     * itself.
     */
    var hasClaimedPassportReward: Boolean
        get() = prefs.getBoolean("passport_reward_claimed", false)
        set(value) = prefs.edit().putBoolean("passport_reward_claimed", value).apply()

    // --- Данные настроек Паспорта пасеки ---
    var passportBeeBreed: String
        get() = prefs.getString("passport_breed", "Карника") ?: "Карника"
        set(value) = prefs.edit().putString("passport_breed", value).apply()

    /**
     * The Elvis fallback repeats the default because getString's return type is nullable in
     * Kotlin.
     */
    var passportHiveSystem: String
        get() = prefs.getString("passport_hive_system", "Дадан 12 рамок") ?: "Дадан 12 рамок"
        set(value) = prefs.edit().putString("passport_hive_system", value).apply()

    /**
     * The default is 500, and no range check is made, so zero or negative values are stored as
     * given.
     */
    var passportHoneyGoalKg: Int
        get() = prefs.getInt("passport_honey_goal", 500)
        set(value) = prefs.edit().putInt("passport_honey_goal", value).apply()

    var passportBeekeepingMethod: String
        get() = prefs.getString("passport_method", "Метод Цебро / Двухматочный") ?: "Метод Цебро / Двухматочный"
        set(value) = prefs.edit().putString("passport_method", value).apply()

    var passportFrameType: String
        get() = prefs.getString("passport_frame_type", "Дадан (300 мм)") ?: "Дадан (300 мм)"
        set(value) = prefs.edit().putString("passport_frame_type", value).apply()

    var passportFrameCount: String
        get() = prefs.getString("passport_frame_count", "12 рамок") ?: "12 рамок"
        set(value) = prefs.edit().putString("passport_frame_count", value).apply()

    var passportApiariesCount: String
        get() = prefs.getString("passport_apiaries_count", "1 точок (стационар)") ?: "1 точок (стационар)"
        set(value) = prefs.edit().putString("passport_apiaries_count", value).apply()

    var passportIncomeProfile: String
        get() = prefs.getString("passport_income_profile", "Медовое направление") ?: "Медовое направление"
        set(value) = prefs.edit().putString("passport_income_profile", value).apply()

    /**
     * This is recomputed from the five step flags on every read at 20 per completed step, giving 0
     * to 100 in steps of 20. For example, steps 1, 2 and 4 done gives 3 × 20 = 60, regardless of
     * order.
     */
    val passportProgressPercent: Int
        get() {
            var count = 0
            if (step1LocationCompleted) count++
            if (step2HivesCompleted) count++
            if (step3BreedCompleted) count++
            if (step4PlansCompleted) count++
            if (step5MethodCompleted) count++
            return count * 20
        }
}
