package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.xime.settings.KeyboardKeyConfig

/** The keys' corner radius. */
val LocalKeyCornerRadius = staticCompositionLocalOf { 8.dp }

/** The gap around each key's face; the gap still belongs to the key's touch area. */
val LocalKeyVisualPadding = staticCompositionLocalOf { PaddingValues(horizontal = 3.dp, vertical = 4.dp) }

/** Key height factor of a keyboard stretched taller or shorter than its normal size. */
val LocalStretchFactor = staticCompositionLocalOf { 1f }

/** Set by a key whose sideways swipe is its own action, so that the swipe moves no cursor. */
val LocalSuppressCursorMove = staticCompositionLocalOf<MutableState<Boolean>> { mutableStateOf(false) }

/** The corner of a key where its swipe-up hint is drawn. */
val LocalSwipeHintCorner = staticCompositionLocalOf { Alignment.TopEnd }

/** Size factor of the swipe hints. */
val LocalHintExtraScale = staticCompositionLocalOf { 1f }

/** Wide keys in landscape leave room for the hint above the label; elsewhere it sits in the corner. */
fun swipeHintCornerFor(isLandscape: Boolean, isTablet: Boolean): Alignment =
    if (isLandscape && !isTablet) Alignment.TopCenter else Alignment.TopEnd

fun hintExtraScaleFor(isTablet: Boolean): Float = if (isTablet) 1.2f else 1f

/** From this width on a container lays its keyboard out as on a tablet. */
val WIDE_CONTAINER_WIDTH = 600.dp

/** 键盘左右预留白边：平板 16dp，其他 4dp。 */
fun keyboardSidePaddingDp(isTablet: Boolean): Float {
    return (if (isTablet) TABLET_KEYBOARD_SIDE_PADDING_DP else PHONE_KEYBOARD_SIDE_PADDING_DP).toFloat()
}

/** The fonts of key labels, candidates and their comments: the system's. */
object AppFonts {
    val keyFontFamily: FontFamily = FontFamily.Default
    val candidateFontFamily: FontFamily = FontFamily.Default
    val commentFontFamily: FontFamily = FontFamily.Default
}

/** A key's hard-edged shadow: dark and faint under a light key, deeper under a dark one. */
fun crispShadowColor(base: Color): Color = Color.Black.copy(alpha = if (base.luminance() > 0.5f) 0.22f else 0.5f)

/** The configured corner radius of [keyboard]'s keys; a tablet's larger keys get rounder corners. */
fun keyCornerRadiusFor(config: KeyboardKeyConfig, keyboard: String, isTablet: Boolean): Dp =
    (config.cornerRadiusFor(keyboard) * if (isTablet) 1.5f else 1f).dp

/** The key's shadow: its shape shifted down by [elevation], drawn before the face clips. */
internal fun Modifier.keyShadow(enabled: Boolean, elevation: Dp, radius: Dp, base: Color): Modifier =
    if (!enabled) this else drawBehind { drawPillarShadow(crispShadowColor(base), elevation.toPx(), radius.toPx(), this) }
