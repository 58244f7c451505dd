package com.melrorio.xime.ui.settings

import androidx.compose.ui.graphics.Color

// Values without an alpha byte are treated as opaque RGB.
internal val ThemeKeyboardPreviewColor: (Long) -> Color =
    { v -> if (v > 0xFFFFFF) Color(v) else Color(0xFF000000 or v) }
