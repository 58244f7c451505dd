package com.melrorio.xime.ui.keyboard

import androidx.compose.ui.graphics.Color

// Values without an alpha byte (0xRRGGBB) are made fully opaque.
internal val longToColor = { value: Long ->
    Color(if (value > 0xFFFFFFL) value else value or 0xFF000000L)
}
