/*
 * Draws a character key and drives it with two pointer-input layers: one follows drags against the
 * dp thresholds to fire swipes and bubble updates, and the other handles press, click and
 * long-press selection. Both layers are built from the states of a single KeyTouch, so flags that
 * one sets, such as dragActivated and the swiped ones, decide what the other does on release.
 * Portrait and landscape use different handler types over the same states. Handlers are
 * remembered, and each caller-supplied value reaches them through rememberUpdatedState, so they
 * call the newest lambdas without being rebuilt.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Distances (dp) at which a key's gestures take effect; up and left are negative offsets. */
internal object KeySwipeThresholds {
    /**
     * px below multiplies by density, so at density 3 these become 36, 90, 120 and 60 px.
     */
    const val BUBBLE = 12f
    const val SWIPE_VERTICAL = 30f
    const val SWIPE_HORIZONTAL = 40f
    /** A tap that slid sideways this far is no tap; a sideways swipe this far moves no cursor. */
    const val SIDEWAYS = 20f
}

/** One key's touch state, shared by its tap and drag handlers. */
private class KeyTouch {
    /**
     * Read during composition by KeyFace, so any handler that sets it redraws the key as pressed.
     */
    val isPressed = mutableStateOf(false)
    val clickEmitted = mutableStateOf(false)
    /**
     * While true, the landscape release path sends no click.
     */
    val dragActivated = mutableStateOf(false)
    val isDragging = mutableStateOf(false)
    val isSwiping = mutableStateOf(false)
    val isSwipeDown = mutableStateOf(false)
    val swipedUp = mutableStateOf(false)
    val swipedDown = mutableStateOf(false)
    val swipedLeft = mutableStateOf(false)
    val swipedRight = mutableStateOf(false)
    val gesturePeakDx = mutableStateOf(0f)
    val dragOffsetX = mutableStateOf(0f)
    val dragOffsetY = mutableStateOf(0f)
    val lastPressOffset = mutableStateOf(Offset.Zero)
    /**
     * Written by onGloballyPositioned in root coordinates, the space that processSwipeState
     * converts from.
     */
    val buttonBounds = mutableStateOf(Rect.Zero)
}

/**
 * A character key: a tap sends [text] through [onClick]; a swipe up past its threshold [onSwipe]
 * with [swipeText] (shown as the key's hint), down [onSwipeDown], sideways [onSwipeLeft] or
 * [onSwipeRight]; a long press offers [longPressItems], of which the one under the finger when it
 * lifts goes to [onLongPressSelect]. [onSwipeStateChange] hears what the bubble above it should show.
 */
@Composable
fun SwipeableKeyButton(
    text: String,
    onClick: () -> Unit,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    label: String = text,
    fontSize: TextUnit = 20.sp,
    swipeText: String? = null,
    onSwipe: ((String) -> Unit)? = null,
    swipeDownText: String? = null,
    onSwipeDown: ((String) -> Unit)? = null,
    onSwipeLeft: (() -> Unit)? = null,
    onSwipeRight: (() -> Unit)? = null,
    swipeHint: String? = swipeText,
    longPressItems: List<String>? = null,
    onLongPressSelect: ((String) -> Unit)? = null,
    onPress: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
    onSwipeStateChange: ((SwipeState, Rect) -> Unit)? = null,
    shadowEnabled: Boolean = true,
    shadowElevation: Dp = 1.dp,
    shadowShapeRadius: Dp = 8.dp,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val suppressCursorMove = LocalSuppressCursorMove.current
    // A square screen counts as portrait.
    val isLandscape = LocalConfiguration.current.let { it.screenWidthDp > it.screenHeightDp }
    // Remembered for the key's lifetime, so rebuilt handlers keep sharing the same touch state.
    val t = remember { KeyTouch() }
    // Each of these holders is updated on every composition, so remembered handlers reading .value
    // see the caller's latest arguments.
    val currentText = rememberUpdatedState(text)
    val currentLabel = rememberUpdatedState(label)
    val currentOnClick = rememberUpdatedState(onClick)
    val currentSwipeText = rememberUpdatedState(swipeText)
    val currentOnSwipe = rememberUpdatedState(onSwipe)
    val currentSwipeDownText = rememberUpdatedState(swipeDownText)
    val currentOnSwipeDown = rememberUpdatedState(onSwipeDown)
    val currentOnSwipeLeft = rememberUpdatedState(onSwipeLeft)
    val currentOnSwipeRight = rememberUpdatedState(onSwipeRight)
    val currentLongPressItems = rememberUpdatedState(longPressItems)
    val currentOnLongPressSelect = rememberUpdatedState(onLongPressSelect)
    val currentOnPress = rememberUpdatedState(onPress)
    val currentOnRelease = rememberUpdatedState(onRelease)
    val currentOnSwipeStateChange = rememberUpdatedState(onSwipeStateChange)
    // Converts a dp distance to pixels for the current density.
    val px = { dp: Float -> dp * density.density }
    val th = KeySwipeThresholds

    // Rebuilt only when orientation or density changes, since the thresholds are converted with
    // that density. The handler doubles as its pointerInput key, so a new one restarts drag
    // detection. The signed pairs are the negative (up or left) and positive limits.
    val drag = remember(isLandscape, density) {
        if (isLandscape) SwipeableKeyButtonLandscapeDragHandler(
            t.dragActivated, t.isPressed, t.clickEmitted, t.dragOffsetY, t.dragOffsetX,
            t.swipedUp, t.swipedDown, t.swipedLeft, t.swipedRight, t.isSwiping, t.isSwipeDown,
            currentOnSwipeStateChange, currentLabel, t.buttonBounds, -px(th.SWIPE_VERTICAL), px(th.SWIPE_VERTICAL),
            currentOnClick, px(th.SIDEWAYS), suppressCursorMove, -px(th.SWIPE_HORIZONTAL), px(th.SWIPE_HORIZONTAL),
            -px(th.BUBBLE), px(th.BUBBLE), currentSwipeText, currentSwipeDownText, currentOnSwipe, currentOnSwipeDown,
            currentOnSwipeLeft, currentOnSwipeRight,
        ) else SwipeableKeyButtonPointerHandler(
            t.dragActivated, t.isPressed, t.dragOffsetX, t.dragOffsetY, t.gesturePeakDx, t.clickEmitted,
            t.swipedUp, t.swipedDown, t.swipedLeft, t.swipedRight, t.isSwiping, t.isSwipeDown, t.lastPressOffset,
            px(th.SIDEWAYS), density, currentText, t.buttonBounds, currentOnClick, currentOnRelease,
            currentOnSwipeStateChange, px(th.SIDEWAYS), suppressCursorMove, -px(th.SWIPE_HORIZONTAL),
            px(th.SWIPE_HORIZONTAL), -px(th.BUBBLE), -px(th.SWIPE_VERTICAL), px(th.BUBBLE), px(th.SWIPE_VERTICAL),
            currentOnSwipeLeft, currentOnSwipeRight, currentSwipeText, currentOnSwipe, currentSwipeDownText, currentOnSwipeDown,
        )
    }
    // The tap handler picks its path (with or without alternatives) when it starts, so it restarts when that changes.
    val tap = remember(isLandscape, density, longPressItems.isNullOrEmpty()) {
        // Portrait uses a handler object, while landscape runs its gesture function inline and
        // finishes the release here.
        if (!isLandscape) SwipeableKeyButtonHandler(
            currentLongPressItems, t.lastPressOffset, t.isPressed, t.clickEmitted, t.gesturePeakDx,
            currentOnSwipeStateChange, currentLabel, t.buttonBounds, currentOnPress, t.dragActivated, currentOnRelease,
            px(th.SIDEWAYS), density, t.swipedUp, t.swipedDown, t.swipedLeft, t.swipedRight, currentText,
            currentOnClick, scope, view, noDrawableIds, currentOnLongPressSelect,
        ) else PointerInputEventHandler {
            // Runs once per gesture, from the first touch down until every pointer is up.
            awaitEachGesture {
                swipeableKeyButtonLandscapeGesture(
                    scope, density, t.isPressed, t.clickEmitted, currentLongPressItems, currentOnSwipeStateChange,
                    currentLabel, t.buttonBounds, currentOnPress, view, currentOnLongPressSelect, t.dragActivated,
                    t.swipedUp, t.swipedDown, t.swipedLeft, t.swipedRight, currentOnClick, currentOnRelease,
                )
                // Without alternatives that gesture ends at the press; the release ends the key's press.
                if (!t.isPressed.value) return@awaitEachGesture
                // The position in the last event the landscape gesture saw, used as the release's
                // start point.
                val start = currentEvent.changes.first().position
                // waitForUpOrCancellation returns null when the gesture is cancelled, for example
                // when the pointer is consumed or leaves the key, so lifted is false then.
                val lifted = waitForUpOrCancellation() != null
                // The release action is built and invoked at once, and it runs on a lift and on a
                // cancel alike.
                SwipeableKeyButtonLandscapeReleaseAction(
                    start.x, start.y, t.lastPressOffset, t.isPressed, t.clickEmitted, t.gesturePeakDx, t.swipedUp,
                    t.swipedDown, currentText, t.swipedLeft, t.swipedRight, t.dragActivated, t.buttonBounds,
                    t.isDragging, currentOnRelease, t.lastPressOffset,
                )()
                // A click needs a real lift and no drag. emitClick also receives the swipe flags
                // and clickEmitted.
                if (lifted && !t.dragActivated.value) {
                    emitClick(t.clickEmitted, t.swipedUp, t.swipedDown, t.swipedLeft, t.swipedRight, currentOnClick)
                }
            }
        }
    }
    // Each layer restarts only when its handler object changes, because the handler is its own
    // key.
    KeyFace(
        backgroundColor, t.isPressed.value, shadowEnabled, shadowElevation, shadowShapeRadius,
        modifier
            .onGloballyPositioned { t.buttonBounds.value = it.boundsInRoot() }
            .pointerInput(drag, drag)
            .pointerInput(tap, tap),
    ) {
        Text(label, color = textColor, fontSize = fontSize, fontFamily = AppFonts.keyFontFamily, maxLines = 1)
        // swipeHint defaults to swipeText, so passing null explicitly hides the corner hint.
        if (swipeHint != null) {
            Text(
                swipeHint,
                Modifier.align(LocalSwipeHintCorner.current).padding(horizontal = 4.dp, vertical = 1.dp),
                color = textColor.copy(alpha = 0.45f),
                fontSize = 10.sp * LocalHintExtraScale.current,
                maxLines = 1,
            )
        }
    }
}
