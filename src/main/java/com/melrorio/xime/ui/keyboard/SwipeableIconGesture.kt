/*
 * Tracks one pointer gesture on an icon key and turns a press held for 400 ms into a popup of
 * alternative items chosen by sliding sideways. A coroutine timer and the pointer loop share the
 * longPressTriggered flag: the timer sets it and reports the popup with the first item selected,
 * and the loop then switches from watching for movement to mapping drag distance to an item index.
 * Each change is reported through onSwipeStateChange together with the current button bounds.
 * Whatever ends the loop, the finally block cancels the timer and reports a default SwipeState.
 */
package com.melrorio.xime.ui.keyboard

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.awaitPointerForIconGesture(
    scope: CoroutineScope,
    density: Density,
    onSwipeStateChange: ((SwipeState, Rect) -> Unit)?,
    currentLongPressItems: State<List<String>?>,
    view: View,
    currentLongPressDrawableIds: State<List<Int>>,
    buttonBounds: MutableState<Rect>,
    currentOnLongPressSelect: State<((String) -> Unit)?>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var longPressTriggered = false
    var startX = 0f
    var startY = 0f
    // Starts at -1 so the first index computed after the long press fires is always reported, even
    // when it is 0.
    var lastReportedIdx = -1
    var selectedIdx = 0

    startX = down.position.x
    startY = down.position.y

    // With no long-press items (null or an empty list) the gesture ends here: no timer starts,
    // nothing is consumed and no state is reported.
    val items = currentLongPressItems.value?.ifEmpty { null } ?: return

    // Runs in the caller's scope, so the loop below keeps receiving events while the delay counts
    // down.
    val longPressJob = scope.launch {
        delay(400)
        longPressTriggered = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onSwipeStateChange?.invoke(
            SwipeState(
                isPressed = true,
                isLongPressShowing = true,
                longPressItems = items,
                selectedIndex = 0,
                longPressDrawableIds = currentLongPressDrawableIds.value
            ),
            buttonBounds.value
        )
    }

    with(density) {
        val thresholdPx = 5.dp.toPx()
        var isDone = false
        try {
            while (true) {
                val event = awaitPointerEvent()
                // An event with no changes ends the loop; the finally block still resets the
                // state.
                val change = event.changes.firstOrNull() ?: break

                val isUp = change.changedToUpIgnoreConsumed()

                if (!longPressTriggered) {
                    // Moving too far before the long press fires cancels it
                    val dx = change.position.x - startX
                    val dy = change.position.y - startY
                    if (abs(dx) > thresholdPx || abs(dy) > thresholdPx) {
                        // Once cancelled, the timer cannot fire for this gesture, so the rest of
                        // it only waits for the finger to lift.
                        longPressJob.cancel()
                    }

                    if (isUp) {
                        isDone = true
                    }
                } else {
                    val currentX = change.position.x
                    val dx = currentX - startX

                    // Map the horizontal drag distance onto one of the equally wide item slots
                    val rect = buttonBounds.value
                    val buttonWidth = rect.right - rect.left
                    val slotWidth = buttonWidth / items.size

                    // With 4 items on a 200 px button, slots are 50 px wide: dx 30 gives 0.6 + 0.5
                    // = 1.1, which truncates to index 1. dx -10 gives 0.3, which truncates to 0.
                    // The clamp keeps far drags inside 0..3.
                    val offset = if (items.size > 1) 0.5f else 0f
                    selectedIdx = ((dx / slotWidth) + offset).toInt().coerceIn(0, items.size - 1)
                    if (!isUp && selectedIdx != lastReportedIdx) {
                        lastReportedIdx = selectedIdx
                        onSwipeStateChange?.invoke(
                            SwipeState(
                                isPressed = true,
                                isLongPressShowing = true,
                                longPressItems = items,
                                selectedIndex = selectedIdx,
                                longPressDrawableIds = currentLongPressDrawableIds.value
                            ),
                            buttonBounds.value
                        )
                    }

                    // Events are consumed only after the popup shows, so a plain tap or an early
                    // move is left to other handlers.
                    change.consume()

                    if (isUp) {
                        // The release picks the item under the last computed index.
                        items.getOrNull(selectedIdx)?.let { item ->
                            currentOnLongPressSelect.value?.invoke(item)
                        }
                        isDone = true
                    }
                }

                if (isDone) break
            }
        } finally {
            // This runs on release, on a break and on coroutine cancellation, so the popup is
            // always cleared.
            longPressJob.cancel()
            onSwipeStateChange?.invoke(
                SwipeState(),
                buttonBounds.value
            )
        }
    }
}
