package com.norsavia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Палитра цветов для Apiary Voice Android.
 *
 * Тёмная и светлая темы переключаются через `isDarkMode`.
 * Default = true (тёмная).
 */
object AppColors {
    // ── Primary — оранжевый (action color) ──
    val Primary = Color(0xFFF59E0B)
    val PrimaryLight = Color(0xFFFBBF24)
    val PrimaryDark = Color(0xFFD97706)

    // ── Secondary — зелёный ──
    val Secondary = Color(0xFF10B981)

    // ── Status colors ──
    val Success = Color(0xFF10B981)
    val Error = Color(0xFFEF4444)
    val Info = Color(0xFF3B82F6)
    val Warning = Color(0xFFF59E0B)

    // ── Dark theme palette (default) ──
    private val BgDark = Color(0xFF121417)
    private val SurfDark = Color(0xFF1E2228)
    private val CardDark = Color(0xFF1E2228)
    private val CardBDark = Color(0xFF2A2E35)
    private val TextDarkPri = Color(0xFFF9FAFB)
    private val TextDarkSec = Color(0xFFD1D5DB)
    private val TextDarkMut = Color(0xFF9CA3AF)
    /**
     * Alpha 0xCC is about 80% opacity, so content shows through glass surfaces. The light variant
     * uses 0xF0, about 94%.
     */
    private val GlassDark = Color(0xCC1E2228)

    // ── Light theme palette ──
    private val BgLight = Color(0xFFF8FAF9)
    private val SurfLight = Color(0xFFFFFFFF)
    private val CardLight = Color(0xFFFFFFFF)
    private val CardBLight = Color(0xFFE5E7EB)
    private val TextLightPri = Color(0xFF1F2937)
    private val TextLightSec = Color(0xFF4B5563)
    private val TextLightMut = Color(0xFF6B7280)
    private val GlassLight = Color(0xF0FFFFFF)

    // ── Composite tokens — переключаются через isDarkMode ──
    var isDarkMode by mutableStateOf(true)

    /**
     * Each getter reads isDarkMode, which is Compose state, so composables using these tokens
     * recompose when the theme is switched.
     */
    val Background get() = if (isDarkMode) BgDark else BgLight
    val Surface get() = if (isDarkMode) SurfDark else SurfLight
    val CardBg get() = if (isDarkMode) CardDark else CardLight
    val CardBorder get() = if (isDarkMode) CardBDark else CardBLight
    val GlassBg get() = if (isDarkMode) GlassDark else GlassLight
    val TextPrimary get() = if (isDarkMode) TextDarkPri else TextLightPri
    val TextSecondary get() = if (isDarkMode) TextDarkSec else TextLightSec
    val TextMuted get() = if (isDarkMode) TextDarkMut else TextLightMut
    /**
     * Primary orange at alpha 0x40, about 25% opacity, with the same value in both themes.
     */
    val Glow get() = Color(0x40F59E0B)

    // ── Action alias (то же что Primary — для читаемости вызывающего кода) ──
    val Action get() = Primary

    // ── Семантика для статуса ульев ──
    val Ok = Success
    val Master = Info           // «Есть матка» — синий
    val Queenless = Error       // «Безматочник» 🔴 — красный
    /**
     * IdleGray and SyncGray copy TextMuted and TextSecondary once, when the object is initialised
     * with isDarkMode true. They keep the dark values after the theme changes.
     */
    val IdleGray = TextMuted
    val SyncGray = TextSecondary

    // ── Breeder Mode toggle ──

    /**
     * Флаг режима Breeder Mode.
     *
     * Default = false.
     */
    var isBreederMode by mutableStateOf(false)

    /** The JVM name differs from the property's own setter, which has the same signature. */
    @JvmName("applyBreederMode")
    fun setBreederMode(enabled: Boolean) {
        isBreederMode = enabled
    }

    // ── camelCase names the screens read (JVM names kept apart from the PascalCase ones) ──
    @get:JvmName("primary") val primary get() = Primary
    @get:JvmName("success") val success get() = Success
    @get:JvmName("error") val error get() = Error
    @get:JvmName("info") val info get() = Info
    @get:JvmName("warning") val warning get() = Warning
    @get:JvmName("background") val background get() = Background
    @get:JvmName("surface") val surface get() = Surface
    @get:JvmName("cardBg") val cardBg get() = CardBg
    @get:JvmName("cardBorder") val cardBorder get() = CardBorder
    @get:JvmName("glassBg") val glassBg get() = GlassBg
    @get:JvmName("textPrimary") val textPrimary get() = TextPrimary
    @get:JvmName("textSecondary") val textSecondary get() = TextSecondary
    @get:JvmName("textMuted") val textMuted get() = TextMuted
    @get:JvmName("onSurface") val onSurface get() = TextPrimary
    @get:JvmName("onSurfaceVariant") val onSurfaceVariant get() = TextSecondary
    @get:JvmName("ok") val ok get() = Ok
    @get:JvmName("queenless") val queenless get() = Queenless
    @get:JvmName("idleGray") val idleGray get() = IdleGray
    var darkMode: Boolean
        @JvmName("darkMode") get() = isDarkMode
        @JvmName("darkMode") set(value) { isDarkMode = value }
}
