package com.melrorio.xime.ui.keyboard

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.melrorio.xime.correction.KeyTapLogger
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * A key's tap, once per gesture: none after a swipe of the same gesture or a click already sent.
 * Returns whether the click was sent.
 */
internal fun emitClick(
    clickEmitted: MutableState<Boolean>,
    hasTriggeredSwipeUp: State<Boolean>,
    hasTriggeredSwipeDown: State<Boolean>,
    hasTriggeredSwipeLeft: State<Boolean>,
    hasTriggeredSwipeRight: State<Boolean>,
    onClick: State<(() -> Unit)?>,
): Boolean {
    if (clickEmitted.value || hasTriggeredSwipeUp.value || hasTriggeredSwipeDown.value ||
        hasTriggeredSwipeLeft.value || hasTriggeredSwipeRight.value
    ) return false
    clickEmitted.value = true
    onClick.value?.invoke()
    return true
}

/**
 * The same tap for a key that also slides: a finger that went sideways further than
 * [horizontalClickCancelThreshold] (px) sends none. A tap sent is logged where it landed on the key.
 */
internal fun emitClick(
    horizontalClickCancelThreshold: Float,
    density: Density,
    clickEmitted: MutableState<Boolean>,
    hasTriggeredSwipeUp: State<Boolean>,
    hasTriggeredSwipeDown: State<Boolean>,
    hasTriggeredSwipeLeft: State<Boolean>,
    hasTriggeredSwipeRight: State<Boolean>,
    gesturePeakDx: State<Float>,
    currentText: State<String?>,
    buttonBounds: State<Rect>,
    currentOnClick: State<(() -> Unit)?>,
    startX: Float,
    startY: Float,
) {
    if (gesturePeakDx.value > horizontalClickCancelThreshold) return
    if (emitClick(clickEmitted, hasTriggeredSwipeUp, hasTriggeredSwipeDown, hasTriggeredSwipeLeft, hasTriggeredSwipeRight, currentOnClick)) {
        currentText.value?.let { KeyTapLogger.recordTap(it, startX, startY, buttonBounds.value, density.density) }
    }
}

/** A mostly sideways drag past [threshold] on a key with a sideways action takes the place of a cursor move. */
internal fun shouldSuppressCursorMove(hasHorizontalAction: Boolean, dragOffsetX: Float, dragOffsetY: Float, threshold: Float): Boolean =
    hasHorizontalAction && abs(dragOffsetX) > threshold && abs(dragOffsetX) > abs(dragOffsetY)

/**
 * Follows the pointer of [down] until it lifts. Returns where it went, "up", "down", "left" or
 * "right" by its larger axis, once it moved 30dp or more; null for a press that stayed put, a
 * cancelled one, or one that became a long press.
 */
internal suspend fun AwaitPointerEventScope.awaitSwipeDirection(down: PointerInputChange, isLongPressTriggered: () -> Boolean): String? {
    var delta = Offset.Zero
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return null
        delta = change.position - down.position
        if (change.changedToUpIgnoreConsumed()) break
    }
    if (isLongPressTriggered() || delta.getDistance() < 30.dp.toPx()) return null
    return if (abs(delta.x) > abs(delta.y)) (if (delta.x < 0) "left" else "right") else (if (delta.y < 0) "up" else "down")
}

/** The space key's long press with a menu: [spaceKeyLongPressItems], then [onTriggered] if it fired. */
internal suspend fun runLongPressItems(
    onTriggered: () -> Unit,
    view: View,
    onSwipeStateChange: ((SwipeState, Rect) -> Unit)?,
    items: List<String>,
    drawableIds: State<List<Int>?>,
    buttonBounds: MutableState<Rect>,
) {
    val triggered = Ref.BooleanRef()
    spaceKeyLongPressItems(triggered, view, onSwipeStateChange, items, drawableIds, buttonBounds)
    if (triggered.element) onTriggered()
}

/** The space key's long press for voice: [spaceKeyLongPressVoice], then [onTriggered] if it fired. */
internal suspend fun runLongPressVoice(
    onTriggered: () -> Unit,
    sttEnabled: Boolean,
    context: Context,
    currentOnLongPress: State<(() -> Unit)?>,
    currentOnVoiceModeChange: State<((Boolean) -> Unit)?>,
) {
    val triggered = Ref.BooleanRef()
    spaceKeyLongPressVoice(triggered, sttEnabled, context, currentOnLongPress, currentOnVoiceModeChange)
    if (triggered.element) onTriggered()
}

internal object SwipeableKeyButtonLandscapeHandler {
    /**
     * Ends a landscape press that no drag took over: the key is released and the press point kept
     * as the last offset. A drag keeps the key and ends it in its own handler.
     */
    @Suppress("UNUSED_PARAMETER")
    fun handleRelease(
        startX: Float,
        startY: Float,
        pressOffset: MutableState<Offset>,
        isPressed: MutableState<Boolean>,
        clickEmitted: MutableState<Boolean>,
        gesturePeakDx: MutableState<Float>,
        hasTriggeredSwipeUp: MutableState<Boolean>,
        hasTriggeredSwipeDown: MutableState<Boolean>,
        currentText: State<String?>,
        hasTriggeredSwipeLeft: MutableState<Boolean>,
        hasTriggeredSwipeRight: MutableState<Boolean>,
        dragActivated: MutableState<Boolean>,
        buttonBounds: MutableState<Rect>,
        isDragging: MutableState<Boolean>,
        currentOnRelease: State<(() -> Unit)?>,
        lastOffset: MutableState<Offset>,
    ) {
        if (dragActivated.value) return
        lastOffset.value = Offset(startX, startY)
        isPressed.value = false
        isDragging.value = false
        currentOnRelease.value?.invoke()
    }
}
