package com.norsavia.ui

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Дизайн-токены для Apiary Voice Android.
 */

val TouchTargetMinHeight: Dp = 54.dp
/**
 * Corner radii from small to large: 12, 16 and 24 dp. The 54 dp touch height is above the usual 48
 * dp minimum.
 */
val CornerSmall: Dp = 12.dp
val CornerMedium: Dp = 16.dp
val CornerLarge: Dp = 24.dp

/** Насыщенность шрифта для названия пасеки. */
val ApiaryNameFontWeight: FontWeight = FontWeight.Black

// camelCase names the screens read.
@get:JvmName("touchTargetMinHeight")
val touchTargetMinHeight: Dp get() = TouchTargetMinHeight
@get:JvmName("cornerSmall")
val cornerSmall: Dp get() = CornerSmall
@get:JvmName("cornerMedium")
val cornerMedium: Dp get() = CornerMedium
@get:JvmName("cornerLarge")
val cornerLarge: Dp get() = CornerLarge
