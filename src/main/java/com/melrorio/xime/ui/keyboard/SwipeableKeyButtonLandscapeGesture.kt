/*
 * Runs one landscape key press as a suspend pointer loop: it waits for a touch down, marks the key
 * pressed and, only when the key has alternatives, shows a press preview, fires the press callback
 * and starts a long-press job. Later pointer events cancel that job once the finger moves too far.
 * After the long-press flag is set, horizontal drag picks an alternative. Release selects that
 * alternative or emits a plain click, and the finally block undoes the pressed and preview state.
 */
package com.melrorio.xime.ui.keyboard

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 横屏模式下的滑动手势处理
 */
suspend fun AwaitPointerEventScope.swipeableKeyButtonLandscapeGesture(
    scope: CoroutineScope,
    density: Density,
    isPressed: MutableState<Boolean>,
    clickEmitted: MutableState<Boolean>,
    currentLongPressItems: State<List<String>?>,
    currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    currentPressText: State<String?>,
    buttonBounds: MutableState<Rect>,
    currentOnPress: State<(() -> Unit)?>,
    view: View,
    currentOnLongPressSelect: State<((String) -> Unit)?>,
    dragActivated: MutableState<Boolean>,
    hasTriggeredSwipeUp: MutableState<Boolean>,
    hasTriggeredSwipeDown: MutableState<Boolean>,
    hasTriggeredSwipeLeft: MutableState<Boolean>,
    hasTriggeredSwipeRight: MutableState<Boolean>,
    currentOnClick: State<(() -> Unit)?>,
    currentOnRelease: State<(() -> Unit)?>
) {
    // requireUnconsumed = false lets a down that another handler already consumed still start the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    isPressed.value = true
    clickEmitted.value = false
    
    // Handed to the long-press job; this loop only reads it, so it turns true only through that
    // job.
    val longPressTriggered = Ref.BooleanRef()
    var currentItemIndex = 0
    val downX = down.position.x

    // An empty list is no alternatives, as in portrait; the caller then finishes the press.
    val longPressItems = currentLongPressItems.value?.ifEmpty { null } ?: return

    // 显示按压预览
    currentOnSwipeStateChange.value?.invoke(
        SwipeState(isPressed = true, pressText = currentPressText.value),
        buttonBounds.value
    )

    // 调用按压回调
    currentOnPress.value?.invoke()

    // 启动长按监视器
    val longPressJob = scope.launch {
        SwipeableKeyButtonLongPressJob(
            localLongPressTriggered = longPressTriggered,
            view = view,
            items = longPressItems,
            currentOnSwipeStateChange = currentOnSwipeStateChange,
            buttonBounds = buttonBounds
        ).execute()
    }

    // Movement over 5 dp on either axis before the long press fires counts as a drag; at density
    // 2.0 that is 10 px.
    val moveThreshold = with(density) { 5.dp.toPx() }
    val downY = down.position.y
    var touchMoved = false
    // -1 never equals a coerced index, so the first position after the long press fires always
    // pushes a state update.
    var lastLongPressItemIndex = -1

    // Set on release so the loop stops after handling it instead of waiting for another event.
    var changed = false
    try {
        var event = awaitPointerEvent()
        while (true) {
            // An event with no changes ends the gesture, and only the first pointer is followed.
            val change = event.changes.firstOrNull() ?: break
            if (!change.isConsumed) {
                // 长按尚未触发时，移动超出阈值则取消长按
                if (!longPressTriggered.element) {
                    val deltaX = change.position.x - downX
                    val deltaY = change.position.y - downY
                    if (abs(deltaX) > moveThreshold || abs(deltaY) > moveThreshold) {
                        touchMoved = true
                        // This stops only the pending long press; the gesture goes on and can
                        // still end as a click.
                        longPressJob.cancel()
                    }
                }

                if (longPressTriggered.element) {
                    val deltaX = change.position.x - downX
                    val bounds = buttonBounds.value
                    val buttonW = bounds.right - bounds.left
                    // The button width is split evenly among the alternatives, measured from the
                    // down point rather than the button edge.
                    val itemWidth = buttonW / longPressItems.size
                    val itemOffset = if (longPressItems.size > 1) 0.5f else 0f
                    // Example: width 120 px and 3 items give itemWidth 40; deltaX 30 gives 1.25,
                    // index 1; deltaX -30 gives -0.25, truncated to 0; deltaX 200 gives 5.5,
                    // coerced to 2. With one item the index is always 0.
                    currentItemIndex = (deltaX / itemWidth + itemOffset).toInt().coerceIn(0, longPressItems.size - 1)

                    // 仅在索引变化时更新动画状态
                    if (currentItemIndex != lastLongPressItemIndex) {
                        lastLongPressItemIndex = currentItemIndex
                        currentOnSwipeStateChange.value?.invoke(
                            SwipeState(
                                isPressed = true,
                                isLongPressShowing = true,
                                longPressItems = longPressItems,
                                selectedIndex = currentItemIndex
                            ),
                            buttonBounds.value
                        )
                    }
                    change.consume()
                }

                // The release check runs even when the change was just consumed above.
                if (change.changedToUpIgnoreConsumed()) {
                    changed = true
                    if (longPressTriggered.element) {
                        // The coerced index always lies inside the list, so a release after a long
                        // press selects an alternative and marks the click emitted.
                        val selectedItem = longPressItems.getOrNull(currentItemIndex)
                        if (selectedItem != null) {
                            clickEmitted.value = true
                            currentOnLongPressSelect.value?.invoke(selectedItem)
                        }
                    } else {
                        // 已在拖动时松手不触发点击
                        if (!dragActivated.value) {
                            emitClick(
                                clickEmitted = clickEmitted,
                                hasTriggeredSwipeUp = hasTriggeredSwipeUp,
                                hasTriggeredSwipeDown = hasTriggeredSwipeDown,
                                hasTriggeredSwipeLeft = hasTriggeredSwipeLeft,
                                hasTriggeredSwipeRight = hasTriggeredSwipeRight,
                                onClick = currentOnClick
                            )
                        }
                    }
                }
            }
            if (changed) break
            event = awaitPointerEvent()
        }
    } finally {
        // Runs on release, on an empty event and on cancellation, so every exit after the early
        // return resets the pressed flag, calls release and clears the preview.
        longPressJob.cancel()
        isPressed.value = false
        currentOnRelease.value?.invoke()
        // 手势结束时重置滑动状态
        currentOnSwipeStateChange.value?.invoke(SwipeState(), buttonBounds.value)
    }
}
