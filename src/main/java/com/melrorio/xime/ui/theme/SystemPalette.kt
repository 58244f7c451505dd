package com.melrorio.xime.ui.theme

import android.content.Context
import androidx.compose.ui.graphics.Color

/** The system's dynamic colours (Android 12 on): tones 0 (lightest) to 1000 of its accent and neutral palettes. */
class SystemPalette(private val context: Context) {
    fun accent1(tone: Int): Color = color("accent1", tone)
    fun neutral1(tone: Int): Color = color("neutral1", tone)
    fun neutral2(tone: Int): Color = color("neutral2", tone)

    private fun color(palette: String, tone: Int): Color =
        Color(context.getColor(android.R.color::class.java.getField("system_${palette}_$tone").getInt(null)))
}
