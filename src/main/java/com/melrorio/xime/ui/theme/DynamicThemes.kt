/*
 * Builds a keyboard colour scheme from the system's dynamic palette, and returns null on Android
 * releases that lack one. Both public methods check isSupported first and then read shades from
 * SystemPalette. Light mode takes the darker accent shade 600 and dark mode the lighter shade 200.
 */
package com.melrorio.xime.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.ui.graphics.Color
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

object DynamicThemes {
    const val THEME_ID = "dynamic"

    /**
     * Dynamic system colours need API level 31 (Android 12, S). Below that level, both
     * currentAccentColors and create return null.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun currentAccentColors(context: Context): Pair<Color, Color>? {
        if (!isSupported()) return null
        val palette = SystemPalette(context)
        // The first colour is the light-mode accent and the second is the dark-mode one, the same
        // shades create uses for keyBackgroundLight and keyBackgroundDark.
        return palette.accent1(600) to palette.accent1(200)
    }

    fun create(
        context: Context,
        id: String = THEME_ID,
        name: String = tr(R.string.s_dongtaipeise),
    ): KeyboardColorScheme? {
        if (!isSupported()) return null
        val palette = SystemPalette(context)
        val accentLight = palette.accent1(600)
        val accentDark = palette.accent1(200)
        // In each mode, keys and pressed keys share one accent shade, and divider colours equal
        // the keyboard background shades. The scheme is flagged as user-defined.
        return KeyboardColorScheme(
            id = id,
            name = name,
            keyboardBackgroundLight = palette.accent1(100),
            keyboardBackgroundDark = palette.accent1(700),
            keyBackgroundLight = accentLight,
            keyBackgroundDark = accentDark,
            keyPressedLight = accentLight,
            keyPressedDark = accentDark,
            dividerColorLight = palette.accent1(100),
            dividerColorDark = palette.accent1(700),
            keyTextLight = palette.neutral1(10),
            keyTextDark = palette.neutral1(900),
            candidateLetterLight = palette.neutral1(10),
            candidateLetterDark = palette.neutral1(900),
            candidateTextLight = palette.neutral1(0),
            candidateTextDark = palette.neutral1(800),
            candidateCommentLight = palette.neutral1(10),
            candidateCommentDark = palette.neutral1(900),
            preeditTextLight = palette.neutral1(900),
            preeditTextDark = palette.neutral1(100),
            preeditHighlightedLight = palette.accent1(700),
            preeditHighlightedDark = accentDark,
            candidateHighlightBgLight = accentLight,
            candidateHighlightBgDark = accentDark,
            popupBackgroundLight = palette.neutral2(100),
            popupBackgroundDark = palette.neutral2(700),
            isUserDefined = true,
        )
    }
}
