/*
 * Builds keyboard keys on a shared face composable. KeyFace supplies the spacing, height, shadow,
 * rounded clip and a background that dims while pressed. KeyButton tracks its own pressed state
 * through a tolerant tap detector. IconKeyButton takes its pressed state from an interaction
 * source driven by tolerantClick, and adds a second pointer handler that runs the long-press
 * alternatives and reports swipe state. Both keys read their callbacks through
 * rememberUpdatedState, because their pointerInput(Unit) blocks are never restarted on
 * recomposition.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A key's face: the gap around it, its shadow, rounded shape and background, darker while pressed. */
@Composable
internal fun KeyFace(
    backgroundColor: Color,
    pressed: Boolean,
    shadowEnabled: Boolean,
    shadowElevation: Dp,
    shadowShapeRadius: Dp,
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Order matters here. The caller's modifier (with its touch handling) comes before the
    // padding, so the gap is still touched as the key. The shadow is drawn before the clip so it
    // is not cut away. The background comes after the clip, so it takes the rounded shape. A
    // pressed key drops its background to 70% alpha.
    Box(
        modifier = modifier
            .padding(LocalKeyVisualPadding.current)
            .height(44.dp * LocalStretchFactor.current)
            .keyShadow(shadowEnabled, shadowElevation, shadowShapeRadius, backgroundColor)
            .clip(RoundedCornerShape(LocalKeyCornerRadius.current))
            .background(if (pressed) backgroundColor.copy(alpha = 0.7f) else backgroundColor),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** A key with a text label: [onPressDown] on touch, [onClick] on a tap. */
@Composable
fun KeyButton(
    label: String,
    onClick: () -> Unit,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    onPressDown: (() -> Unit)? = null,
    shadowEnabled: Boolean = true,
    shadowElevation: Dp = 1.dp,
    shadowShapeRadius: Dp = 8.dp,
) {
    // There is no interaction source here; the gesture callbacks below set this flag directly.
    val pressed = remember { mutableStateOf(false) }
    // The pointer block keeps its first lambdas, so reading these states always calls the latest
    // callbacks passed in.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnPressDown = rememberUpdatedState(onPressDown)
    KeyFace(
        backgroundColor, pressed.value, shadowEnabled, shadowElevation, shadowShapeRadius,
        modifier.pointerInput(Unit) {
            // onPressDown runs at first touch, and the click runs only when the gesture ends as a
            // tap.
            detectTolerantTapGestures(
                onPress = { pressed.value = true; currentOnPressDown.value?.invoke() },
                onPressEnd = { pressed.value = false },
                onTap = { currentOnClick.value() },
            )
        },
    ) {
        // The label is held to one line.
        Text(label, color = textColor, fontSize = fontSize, fontFamily = AppFonts.keyFontFamily, maxLines = 1)
    }
}

/**
 * A key with an icon. With [longPressItems] a long press shows them and the finger picks one by
 * sliding ([onLongPressSelect]); a tap is [onClick].
 */
@Composable
fun IconKeyButton(
    iconPainter: Painter,
    onClick: () -> Unit,
    backgroundColor: Color,
    iconTintColor: Color,
    modifier: Modifier = Modifier,
    onPressDown: (() -> Unit)? = null,
    shadowEnabled: Boolean = true,
    shadowElevation: Dp = 1.dp,
    shadowShapeRadius: Dp = 8.dp,
    contentDescription: String? = null,
    longPressItems: List<String>? = null,
    onLongPressSelect: ((String) -> Unit)? = null,
    onSwipeStateChange: ((SwipeState, Rect) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val view = LocalView.current
    // Refreshed on every layout in root coordinates, and passed to the gesture handler as the
    // key's current position.
    val buttonBounds = remember { mutableStateOf(Rect.Zero) }
    val currentItems = rememberUpdatedState(longPressItems)
    val currentOnSelect = rememberUpdatedState(onLongPressSelect)
    val currentOnSwipeStateChange = rememberUpdatedState(onSwipeStateChange)
    // The pressed flag comes from tolerantClick's interactions; the ripple is off, so the face's
    // dimming is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Unlike KeyButton, onPressDown here runs together with onClick when the click fires, not at
    // first touch.
    KeyFace(
        backgroundColor, pressed, shadowEnabled, shadowElevation, shadowShapeRadius,
        modifier
            .onGloballyPositioned { buttonBounds.value = it.boundsInRoot() }
            // With alternatives, a held key is theirs: the long click only keeps the release from tapping.
            .tolerantClick(
                showRipple = false, interactionSource = source,
                onLongClick = if (longPressItems != null) ({}) else null,
                onClick = { onPressDown?.invoke(); onClick() },
            )
            .pointerInput(Unit) {
                // Runs the long-press and swipe handling once per gesture, alongside
                // tolerantClick. It is given an empty picture list, and callbacks are read through
                // States so later ones take effect.
                awaitEachGesture {
                    awaitPointerForIconGesture(
                        scope, density, { state, bounds -> currentOnSwipeStateChange.value?.invoke(state, bounds) },
                        currentItems, view, noDrawableIds, buttonBounds, currentOnSelect,
                    )
                }
            },
    ) {
        // The icon is drawn at a fixed 22dp, whatever the key's size.
        Icon(iconPainter, contentDescription, tint = iconTintColor, modifier = Modifier.size(22.dp))
    }
}

/** The keys draw no pictures in their long-press alternatives. */
internal val noDrawableIds: State<List<Int>> = mutableStateOf(emptyList())
