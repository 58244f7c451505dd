/*
 * Maps an ARGB long to a Color: zero gives a fixed default, values up to 0xFFFFFF get full alpha.
 */
package com.melrorio.xime.service

import androidx.compose.ui.graphics.Color

private object LongToColor : (Long) -> Color {
    override fun invoke(argb: Long): Color =
        when {
            argb == 0L -> Color(0xE61E1E1E)
            argb > 0xFFFFFF -> Color(argb)
            else -> Color(0xFF000000 or argb)
        }
}
