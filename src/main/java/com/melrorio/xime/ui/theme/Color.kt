/*
 * Fixed light-mode colours for the keyboard, as opaque ARGB values.
 */
package com.melrorio.xime.ui.theme

import androidx.compose.ui.graphics.Color

val KeyboardBackground = Color(0xFFE3E4E8)
val KeyBackground = Color(0xFFFFFFFF)
val KeyTextColor = Color(0xFF202124)
val DividerColor = Color(0xFFDADCE0)
