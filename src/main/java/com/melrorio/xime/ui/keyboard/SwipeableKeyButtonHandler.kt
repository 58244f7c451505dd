/*
 * Routes pointer input for a keyboard key to one of two gesture paths, chosen by whether the key
 * has long-press candidates when this block starts. With candidates, each gesture is handed to
 * swipeableKeyButtonGesture together with every shared State holder. Without them, tolerant tap
 * detection drives press, release and click through three callbacks. Both paths read and write the
 * same MutableState flags, so the press callback resets them before the release and click
 * callbacks read them.
 */
package com.melrorio.xime.ui.keyboard

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Holds State wrappers rather than plain values, so callbacks read the latest lambdas and text at
 * event time. The MutableState fields carry per-gesture flags between the press, release and click
 * callbacks.
 */
internal class SwipeableKeyButtonHandler(
    private val currentLongPressItems: State<List<String>?>,
    private val lastPressOffset: MutableState<Offset>,
    private val isPressed: MutableState<Boolean>,
    private val clickEmitted: MutableState<Boolean>,
    private val gesturePeakDx: MutableState<Float>,
    private val currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    private val currentPressText: State<String?>,
    private val buttonBounds: MutableState<Rect>,
    private val currentOnPress: State<(() -> Unit)?>,
    private val dragActivated: MutableState<Boolean>,
    private val currentOnRelease: State<(() -> Unit)?>,
    private val horizontalClickCancelThreshold: Float,
    private val density: Density,
    private val hasTriggeredSwipeUp: MutableState<Boolean>,
    private val hasTriggeredSwipeDown: MutableState<Boolean>,
    private val hasTriggeredSwipeLeft: MutableState<Boolean>,
    private val hasTriggeredSwipeRight: MutableState<Boolean>,
    private val currentText: State<String?>,
    private val currentOnClick: State<(() -> Unit)?>,
    private val scope: CoroutineScope,
    private val view: View,
    private val currentLongPressDrawableIds: State<List<Int>?>,
    private val currentOnLongPressSelect: State<((String) -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Read once per run of this block, so a later change to the list does not switch branches
        // until the pointer-input block runs again.
        val longPressItems = currentLongPressItems.value
        if (!longPressItems.isNullOrEmpty()) {
            // 有长按候选项时，逐个处理手势
            awaitEachGesture {
                // Inside awaitEachGesture, each sequence from first finger down to all fingers up
                // is one call, and the next gesture waits for it to finish.
                swipeableKeyButtonGesture(
                    scope = scope,
                    density = this@SwipeableKeyButtonHandler.density,
                    isPressed = isPressed,
                    clickEmitted = clickEmitted,
                    gesturePeakDx = gesturePeakDx,
                    lastPressOffset = lastPressOffset,
                    currentLongPressItems = currentLongPressItems,
                    currentOnSwipeStateChange = currentOnSwipeStateChange,
                    currentPressText = currentPressText,
                    buttonBounds = buttonBounds,
                    currentOnPress = currentOnPress,
                    view = view,
                    currentLongPressDrawableIds = currentLongPressDrawableIds,
                    currentOnLongPressSelect = currentOnLongPressSelect,
                    horizontalClickCancelThreshold = horizontalClickCancelThreshold,
                    hasTriggeredSwipeUp = hasTriggeredSwipeUp,
                    hasTriggeredSwipeDown = hasTriggeredSwipeDown,
                    hasTriggeredSwipeLeft = hasTriggeredSwipeLeft,
                    hasTriggeredSwipeRight = hasTriggeredSwipeRight,
                    currentText = currentText,
                    currentOnClick = currentOnClick,
                    currentOnRelease = currentOnRelease,
                )
            }
        } else {
            // Takes three callbacks in order: press, release with a released flag, and the one
            // that emits the click.
            detectTolerantTapGestures(
                { offset ->
                    lastPressOffset.value = offset
                    // Resets per-gesture state so flags from an earlier touch do not carry over.
                    isPressed.value = true
                    // Setting clickEmitted to false lets this gesture emit a click again.
                    clickEmitted.value = false
                    // The peak starts at 0, so the later click check sees only this gesture's
                    // largest horizontal move.
                    gesturePeakDx.value = 0f
                    // Reports the pressed state with the key's press text, along with the current
                    // button bounds.
                    currentOnSwipeStateChange.value?.invoke(
                        SwipeState(isPressed = true, pressText = currentPressText.value),
                        buttonBounds.value
                    )
                    currentOnPress.value?.invoke()
                },
                { released ->
                    if (released || !dragActivated.value) {
                        // Resets only when the pointer was released or no drag took over. For
                        // example, released=false with dragActivated=true keeps the pressed state,
                        // while released=false with dragActivated=false still clears it.
                        isPressed.value = false
                        currentOnRelease.value?.invoke()
                        // Sends a blank state: not pressed, no text and an empty candidate list.
                        currentOnSwipeStateChange.value?.invoke(
                            SwipeState(false, null, false, emptyList(), false, null),
                            buttonBounds.value
                        )
                    }
                },
                {
                    // The start coordinates come from the offset saved by the press callback, so
                    // emitClick measures against where this touch began.
                    emitClick(
                        horizontalClickCancelThreshold = horizontalClickCancelThreshold,
                        density = this@SwipeableKeyButtonHandler.density,
                        clickEmitted = clickEmitted,
                        hasTriggeredSwipeUp = hasTriggeredSwipeUp,
                        hasTriggeredSwipeDown = hasTriggeredSwipeDown,
                        hasTriggeredSwipeLeft = hasTriggeredSwipeLeft,
                        hasTriggeredSwipeRight = hasTriggeredSwipeRight,
                        gesturePeakDx = gesturePeakDx,
                        currentText = currentText,
                        buttonBounds = buttonBounds,
                        currentOnClick = currentOnClick,
                        startX = lastPressOffset.value.x,
                        startY = lastPressOffset.value.y,
                    )
                },
            )
        }
    }
}
