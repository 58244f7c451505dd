package com.melrorio.xime.ui.theme

import androidx.compose.ui.graphics.Color
import com.melrorio.xime.ui.keyboard.KeyboardPalette

/** A keyboard theme with its colours for light and for dark mode. */
data class KeyboardColorScheme(
    val id: String,
    val name: String,
    val keyboardBackgroundLight: Color,
    val keyboardBackgroundDark: Color,
    val keyBackgroundLight: Color,
    val keyBackgroundDark: Color,
    val keyPressedLight: Color,
    val keyPressedDark: Color,
    val dividerColorLight: Color,
    val dividerColorDark: Color,
    val keyTextLight: Color,
    val keyTextDark: Color,
    val candidateLetterLight: Color,
    val candidateLetterDark: Color,
    val candidateTextLight: Color,
    val candidateTextDark: Color,
    val candidateCommentLight: Color,
    val candidateCommentDark: Color,
    val preeditTextLight: Color,
    val preeditTextDark: Color,
    val preeditHighlightedLight: Color,
    val preeditHighlightedDark: Color,
    val candidateHighlightBgLight: Color,
    val candidateHighlightBgDark: Color,
    val popupBackgroundLight: Color,
    val popupBackgroundDark: Color,
    val isUserDefined: Boolean = false,
) {
    /** The keys' colours in one mode; special keys take the divider colour. */
    fun palette(dark: Boolean): KeyboardPalette =
        if (dark) KeyboardPalette(keyboardBackgroundDark, keyBackgroundDark, keyTextDark, dividerColorDark, keyTextDark, popupBackgroundDark)
        else KeyboardPalette(keyboardBackgroundLight, keyBackgroundLight, keyTextLight, dividerColorLight, keyTextLight, popupBackgroundLight)
}
