/*
 * Turns one drag on a keyboard key into press, release, click, four-way swipe callbacks and
 * swipe-bubble updates, writing every step into Compose state objects that the key's composable
 * owns and also reads. Each gesture runs in order: drag start clears the per-gesture flags, every
 * move adds to the offsets and fires callbacks, and end or cancel runs the same teardown. The
 * teardown hands the gesture to emitClick, then invokes the release callback, clears the flags and
 * reports a hidden SwipeState. Callbacks are read from State holders on each event, so the latest
 * lambdas passed by the composable are used without restarting pointer input.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.abs
import kotlin.math.max

/**
 * SwipeableKeyButton 的 pointerInput 处理器。
 *
 * 这是一个 PointerInputEventHandler，通过 Modifier.pointerInput 使用。
 */
internal class SwipeableKeyButtonPointerHandler(
    private val dragActivated: MutableState<Boolean>,
    private val isPressed: MutableState<Boolean>,
    private val dragOffsetX: MutableState<Float>,
    private val dragOffsetY: MutableState<Float>,
    private val gesturePeakDx: MutableState<Float>,
    private val clickEmitted: MutableState<Boolean>,
    private val hasTriggeredSwipeUp: MutableState<Boolean>,
    private val hasTriggeredSwipeDown: MutableState<Boolean>,
    private val hasTriggeredSwipeLeft: MutableState<Boolean>,
    private val hasTriggeredSwipeRight: MutableState<Boolean>,
    private val isSwiping: MutableState<Boolean>,
    private val isSwipeDown: MutableState<Boolean>,
    private val lastPressOffset: MutableState<Offset>,
    private val horizontalClickCancelThreshold: Float,
    private val density: Density,
    private val currentText: State<String>,
    private val buttonBounds: MutableState<Rect>,
    private val currentOnClick: State<() -> Unit>,
    private val currentOnRelease: State<(() -> Unit)?>,
    private val currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    private val horizontalSwipeSuppressThreshold: Float,
    private val suppressCursorMove: MutableState<Boolean>,
    private val swipeLeftThreshold: Float,
    private val swipeRightThreshold: Float,
    private val bubbleShowThresholdUp: Float,
    private val swipeUpThreshold: Float,
    private val bubbleShowThresholdDown: Float,
    private val swipeDownThreshold: Float,
    private val currentOnSwipeLeft: State<(() -> Unit)?>,
    private val currentOnSwipeRight: State<(() -> Unit)?>,
    private val currentSwipeText: State<String?>,
    private val currentOnSwipe: State<((String) -> Unit)?>,
    private val currentSwipeDownText: State<String?>,
    private val currentOnSwipeDown: State<((String) -> Unit)?>,
) : PointerInputEventHandler {

    // Runs once per pointer-input coroutine and handles gestures one after another; onDragStart
    // must clear the trigger flags, or a swipe fired in the last gesture would block the same
    // swipe in the next one.
    override suspend fun PointerInputScope.invoke() {
        // detectDragGestures calls onDragStart only after touch slop is exceeded, so a tap that
        // never moves far enough does not reach any of these lambdas.
        detectDragGestures(
            onDragStart = { offset ->
                dragActivated.value = true
                isPressed.value = true
                dragOffsetX.value = 0f
                dragOffsetY.value = 0f
                gesturePeakDx.value = 0f
                clickEmitted.value = false
                hasTriggeredSwipeUp.value = false
                hasTriggeredSwipeDown.value = false
                hasTriggeredSwipeLeft.value = false
                hasTriggeredSwipeRight.value = false
                isSwiping.value = false
                isSwipeDown.value = false
            },
            onDragEnd = {
                emitClick(
                    startX = lastPressOffset.value.x,
                    startY = lastPressOffset.value.y,
                    horizontalClickCancelThreshold = horizontalClickCancelThreshold,
                    density = this@SwipeableKeyButtonPointerHandler.density,
                    clickEmitted = clickEmitted,
                    hasTriggeredSwipeUp = hasTriggeredSwipeUp,
                    hasTriggeredSwipeDown = hasTriggeredSwipeDown,
                    hasTriggeredSwipeLeft = hasTriggeredSwipeLeft,
                    hasTriggeredSwipeRight = hasTriggeredSwipeRight,
                    gesturePeakDx = gesturePeakDx,
                    currentText = currentText,
                    buttonBounds = buttonBounds,
                    currentOnClick = currentOnClick
                )

                isPressed.value = false
                currentOnRelease.value?.invoke()

                dragOffsetX.value = 0f
                dragOffsetY.value = 0f
                hasTriggeredSwipeUp.value = false
                hasTriggeredSwipeDown.value = false
                hasTriggeredSwipeLeft.value = false
                hasTriggeredSwipeRight.value = false
                isSwiping.value = false
                isSwipeDown.value = false
                dragActivated.value = false

                currentOnSwipeStateChange.value?.invoke(
                    SwipeState(false, null, false, emptyList(), false, null),
                    buttonBounds.value
                )
            },
            onDragCancel = {
                emitClick(
                    startX = lastPressOffset.value.x,
                    startY = lastPressOffset.value.y,
                    horizontalClickCancelThreshold = horizontalClickCancelThreshold,
                    density = this@SwipeableKeyButtonPointerHandler.density,
                    clickEmitted = clickEmitted,
                    hasTriggeredSwipeUp = hasTriggeredSwipeUp,
                    hasTriggeredSwipeDown = hasTriggeredSwipeDown,
                    hasTriggeredSwipeLeft = hasTriggeredSwipeLeft,
                    hasTriggeredSwipeRight = hasTriggeredSwipeRight,
                    gesturePeakDx = gesturePeakDx,
                    currentText = currentText,
                    buttonBounds = buttonBounds,
                    currentOnClick = currentOnClick
                )

                isPressed.value = false
                currentOnRelease.value?.invoke()

                dragOffsetX.value = 0f
                dragOffsetY.value = 0f
                hasTriggeredSwipeUp.value = false
                hasTriggeredSwipeDown.value = false
                hasTriggeredSwipeLeft.value = false
                hasTriggeredSwipeRight.value = false
                isSwiping.value = false
                isSwipeDown.value = false
                dragActivated.value = false

                currentOnSwipeStateChange.value?.invoke(
                    SwipeState(false, null, false, emptyList(), false, null),
                    buttonBounds.value
                )
            },
            onDrag = { change, dragAmount ->
                dragOffsetX.value += dragAmount.x
                dragOffsetY.value += dragAmount.y
                val peakDx = change.position.x - lastPressOffset.value.x
                val peakDy = change.position.y - lastPressOffset.value.y
                // 仅在明显水平移动时记录水平峰值位移
                if (abs(peakDx) > abs(peakDy) * 4f) {
                    // Keeps the largest horizontal distance from the press point, recorded only
                    // while horizontal motion is more than four times the vertical motion: dx 40
                    // with dy 8 is recorded (40 > 32), but dy 12 is not (40 < 48).
                    gesturePeakDx.value = max(gesturePeakDx.value, abs(peakDx))
                }

                val leftCb = currentOnSwipeLeft.value
                val rightCb = currentOnSwipeRight.value
                if (shouldSuppressCursorMove(
                        leftCb != null || rightCb != null,
                        dragOffsetX.value,
                        dragOffsetY.value,
                        horizontalSwipeSuppressThreshold
                    )
                ) {
                    // This is set to true here and never cleared in this handler, so once set it
                    // stays true for the rest of this gesture.
                    suppressCursorMove.value = true
                }
                if (dragOffsetX.value < swipeLeftThreshold &&
                    !hasTriggeredSwipeLeft.value && leftCb != null) {
                    // The flag is set before the callback runs, so each direction fires at most
                    // once per gesture even while the offset stays past the threshold.
                    hasTriggeredSwipeLeft.value = true
                    leftCb()
                }
                if (dragOffsetX.value > swipeRightThreshold &&
                    !hasTriggeredSwipeRight.value && rightCb != null) {
                    // Left and right are checked separately from the vertical branch below, so one
                    // diagonal drag can fire a horizontal callback and a vertical callback.
                    hasTriggeredSwipeRight.value = true
                    rightCb()
                }

                if (dragOffsetY.value < 0) {
                    // Vertical motion must be more than 1.1 times horizontal motion: dy -23 with
                    // dx 20 passes (23 > 22), but dy -22 does not.
                    if (abs(dragOffsetY.value) > abs(dragOffsetX.value) * 1.1f) {
                        // The bubble shows only past its own threshold and only when the key has
                        // swipe-up text; without text it stays hidden however far the finger
                        // moves.
                        val currentlyShowing = dragOffsetY.value < bubbleShowThresholdUp &&
                            currentSwipeText.value != null
                        // The state-change callback runs only when visibility flips, not on every
                        // move event.
                        if (currentlyShowing != isSwiping.value) {
                            isSwiping.value = currentlyShowing
                            // Moving upward always clears the downward flag, so the bubble state
                            // holds only one direction.
                            isSwipeDown.value = false
                            currentOnSwipeStateChange.value?.invoke(
                                SwipeState(currentlyShowing, currentSwipeText.value, false, emptyList(), false, null),
                                buttonBounds.value
                            )
                        }
                        // The callback is read once per event, so a null value skips the trigger
                        // and leaves hasTriggeredSwipeUp unset.
                        val swipeVal = currentOnSwipe.value
                        if (dragOffsetY.value < swipeUpThreshold &&
                            !hasTriggeredSwipeUp.value && swipeVal != null) {
                            hasTriggeredSwipeUp.value = true
                            // If the swipe text is null, the callback receives an empty string.
                            swipeVal(currentSwipeText.value ?: "")
                        }
                    }
                } else {
                    // The else branch also runs for a vertical offset of zero, so the check needs
                    // the offset to be above zero; if neither axis dominates, both bubble flags
                    // keep their last values.
                    val swipeDown = dragOffsetY.value > 0f &&
                        dragOffsetY.value > abs(dragOffsetX.value) * 1.1f
                    if (swipeDown) {
                        // The downward test uses greater-than because downward offsets are
                        // positive, the mirror of the upward less-than test.
                        val currentlyShowing = dragOffsetY.value > bubbleShowThresholdDown &&
                            currentSwipeDownText.value != null
                        if (currentlyShowing != isSwipeDown.value) {
                            isSwipeDown.value = currentlyShowing
                            // isSwiping follows the down bubble too, so it means a bubble of
                            // either direction is visible.
                            isSwiping.value = currentlyShowing
                            // The third argument is true here and false in the upward branch; it
                            // carries the direction of the bubble.
                            currentOnSwipeStateChange.value?.invoke(
                                SwipeState(
                                    currentlyShowing,
                                    currentSwipeDownText.value,
                                    true,
                                    emptyList(),
                                    false,
                                    null
                                ),
                                buttonBounds.value
                            )
                        }
                        // The text is captured before the trigger check, so the callback receives
                        // the value read at this move.
                        val text = currentSwipeDownText.value
                        val swipeDownVal = currentOnSwipeDown.value
                        if (dragOffsetY.value > swipeDownThreshold &&
                            !hasTriggeredSwipeDown.value && swipeDownVal != null) {
                            // Like the upward trigger, this flag is cleared only at drag start and
                            // in the end or cancel teardown.
                            hasTriggeredSwipeDown.value = true
                            swipeDownVal(text ?: "")
                        }
                    }
                }
            }
        )
    }
}
