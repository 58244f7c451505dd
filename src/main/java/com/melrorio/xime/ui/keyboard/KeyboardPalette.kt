/*
 * Holds the colors for drawing the keyboard background, regular and special keys, and the bubble.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.ui.graphics.Color

data class KeyboardPalette(
    val keyboardBackgroundColor: Color,
    val keyBackgroundColor: Color,
    val keyTextColor: Color,
    val specialKeyBackgroundColor: Color,
    val specialKeyTextColor: Color,
    val bubbleBgColor: Color,
)
