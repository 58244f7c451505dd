package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A key that draws a rounded, optionally shadowed pill with a centred label, darkens while pressed,
// and reports press and tap gestures.
@Composable
private fun OperatorPillarKey(text: String, onClick: () -> Unit, backgroundColor: Color, textColor: Color, modifier: Modifier = Modifier, onPress: (() -> Unit)? = null, isFirst: Boolean = false, isLast: Boolean = false, fontSize: TextUnit = 18.sp, shadowEnabled: Boolean = true, shadowElevation: Dp = 1.dp, shadowShapeRadius: Dp = 8.dp) {
    val isPressed = remember { mutableStateOf(false) }
    // pointerInput(Unit) never restarts its gesture block, so callbacks are read through updated
    // state to reach the latest onClick and onPress instead of the first composition's.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnPress = rememberUpdatedState(onPress)

    val keyCornerRadius = LocalKeyCornerRadius.current
    // Only the first key rounds its top corners and only the last rounds its bottom ones, so
    // stacked keys read as one pillar. A key with both flags set rounds all four.
    val topStartCorner = if (isFirst) keyCornerRadius else 0.dp
    val topEndCorner = if (isFirst) keyCornerRadius else 0.dp
    val bottomEndCorner = if (isLast) keyCornerRadius else 0.dp
    val bottomStartCorner = if (isLast) keyCornerRadius else 0.dp
    val shape = RoundedCornerShape(
        topStart = topStartCorner,
        topEnd = topEndCorner,
        bottomEnd = bottomEndCorner,
        bottomStart = bottomStartCorner
    )

    val density = LocalDensity.current
    // The pixel values and shadow colour are recomputed only when one of these keys changes.
    val pillarShadowModifier = remember(shadowEnabled, shadowElevation, shadowShapeRadius, density, backgroundColor) {
        if (shadowEnabled) {
            val elevationPx = with(density) { shadowElevation.toPx() }
            val shapeRadiusPx = with(density) { shadowShapeRadius.toPx() }
            val shadowColor = crispShadowColor(backgroundColor)
            Modifier.drawBehind {
                drawPillarShadow(shadowColor, elevationPx, shapeRadiusPx, this)
            }
        } else {
            Modifier
        }
    }

    // The shadow modifier comes before clip so the drawBehind shadow can extend beyond the clipped
    // key shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(pillarShadowModifier)
            .clip(shape)
            .background(if (isPressed.value) backgroundColor.copy(alpha = 0.7f) else backgroundColor)
            .pointerInput(Unit) {
                // onPress runs on touch-down before any tap is recognised. isPressed is cleared
                // whether the release completes or the gesture is cancelled. onTap fires only on a
                // completed release.
                detectTapGestures(
                    onPress = {
                        isPressed.value = true
                        currentOnPress.value?.invoke()
                        tryAwaitRelease()
                        isPressed.value = false
                    },
                    onTap = { currentOnClick.value() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(vertical = 2.dp),
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
            fontFamily = AppFonts.keyFontFamily
        )
    }
}
