/*
 * Holds the string route names used for in-app navigation.
 */
package com.norsavia.ui

// СПИСОК МАРШРУТОВ
object Routes {
    /**
     * Segments in braces (inspectionId, hiveId, queenId) are path arguments that must be filled
     * with a real id before navigating; the other routes take no arguments.
     */
    const val INSPECTION_DETAIL = "inspection_detail/{inspectionId}"
    const val LOGIN = "login"
    const val APIARY = "hives_list"
    const val QUEENS = "queens"
    const val WORKS = "works_screen"
    const val SETTINGS = "settings"
    const val VOICE_HUB = "voice_hub"
    const val ALL_INSPECTIONS = "all_inspections"
    const val APIARY_PASSPORT = "apiary_passport"
    const val PASSWORD_RECOVERY = "password_recovery"
    const val HIVE_DETAILS = "hive_details/{hiveId}"
    const val QUEEN_PASSPORT = "queen_passport/{queenId}"
    const val BREEDER_BATCHES = "breeder_batches"
    const val LOCATION_PICKER = "location_picker"
    const val ONBOARDING = "onboarding"
    const val HELP = "help"
    const val SUBSCRIPTIONS = "subscriptions"
    const val PARTNER_DASHBOARD = "partner_dashboard"
}
