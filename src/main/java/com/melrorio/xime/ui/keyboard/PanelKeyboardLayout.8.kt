package com.melrorio.xime.ui.keyboard

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Paints the rounded rectangle behind a key (an operator pillar key, too), shifted down by the given offset.
internal fun drawPillarShadow(
    shadowColor: Color,
    shadowOffsetY: Float,
    shadowRadius: Float,
    scope: DrawScope
) {
    // Inside this scope, size is the DrawScope's own drawing area.
    with(scope) {
        // Full-area size plus the downward offset makes the bottom edge extend shadowOffsetY past
        // the drawing area.
        drawRoundRect(
            color = shadowColor,
            topLeft = Offset(0f, shadowOffsetY),
            size = size,
            cornerRadius = CornerRadius(shadowRadius)
        )
    }
}
