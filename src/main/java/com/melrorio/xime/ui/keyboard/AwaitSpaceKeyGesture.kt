/*
 * Runs one press of the space key as a suspend gesture inside a pointer-input scope, branching
 * into sticky-voice exit, a long-press candidate picker, or a tap/voice long-press/swipe path.
 * Both non-sticky branches launch a separate long-press job on the given coroutine scope; that job
 * reports firing through a callback that sets a local flag, which the gesture loop then reads.
 * Callbacks are read through State at the moment of use, so the latest lambdas supplied by the
 * caller are invoked. Press-down and release callbacks bracket the non-sticky paths.
 */
package com.melrorio.xime.ui.keyboard

import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 空格键手势协程。
 * 支持语音长按、长按候选项和滑动手势模式。
 */
internal suspend fun AwaitPointerEventScope.awaitSpaceKeyGesture(
    isVoiceSticky: Boolean,
    coroutineScope: CoroutineScope,
    sttEnabled: Boolean,
    context: Context,
    currentOnVoiceModeChange: State<((Boolean) -> Unit)?>,
    currentOnLongPress: State<(() -> Unit)?>,
    currentOnTap: State<(() -> Unit)?>,
    currentOnKeyPress: State<(String) -> Unit>,
    currentOnSwipe: State<((String) -> Unit)?>,
    currentOnKeyRelease: State<((String) -> Unit)?>,
    currentOnKeyPressDown: State<((String) -> Unit)?>,
    currentLongPressItems: State<List<String>?>,
    currentLongPressDrawableIds: State<List<Int>?>,
    currentOnLongPressSelect: State<((String) -> Unit)?>,
    onSwipeStateChange: ((SwipeState, Rect) -> Unit)?,
    view: View,
    buttonBounds: MutableState<Rect>,
    density: Density,
) {
    val down = awaitFirstDown(requireUnconsumed = false)

    // In sticky voice mode the press only ends voice mode once the finger lifts or the gesture is
    // cancelled; no key callbacks fire.
    if (isVoiceSticky) {
        waitForUpOrCancellation()
        currentOnVoiceModeChange.value?.invoke(false)
        return
    }

    currentOnKeyPressDown.value?.invoke("space")

    val longPressItems = currentLongPressItems.value
    if (longPressItems != null) {
        // ---- 长按候选项模式 ----
        var longPressTriggered = false
        var lastHighlightIndex = -1
        var gestureCompleted = false
        var gestureCanceled = false // 移动超阈值取消了长按

        // The down position is the origin both for the cancel distance and for mapping horizontal
        // drag to an item index.
        val downX = down.position.x
        val downY = down.position.y

        // 长按任务触发时通过回调置位 longPressTriggered
        val longPressJob = coroutineScope.launch {
            runLongPressItems(
                { longPressTriggered = true }, view,
                onSwipeStateChange, longPressItems, currentLongPressDrawableIds,
                buttonBounds
            )
        }

        // 取消阈值 5dp：移动超过此距离立即取消长按
        val cancelThreshold = with(density) { 5.dp.toPx() }

        try {
            // The first event is awaited before the loop so that the loop can check for completion
            // before it awaits the next event at its bottom.
            var event = awaitPointerEvent()
            eventLoop@ while (true) {
                // An event with no changes ends the loop without completion, which leads to the
                // fallback tap in the finally block.
                val change = event.changes.firstOrNull() ?: break
                val isUp = change.changedToUpIgnoreConsumed()

                if (!longPressTriggered) {
                    // 长按未触发时：检查移动距离
                    if (!gestureCanceled) {
                        val absDx = abs(change.position.x - downX)
                        val absDy = abs(change.position.y - downY)
                        // Distance is the larger of the two axes, not Euclidean: with dx 3px and
                        // dy 7px, 7px is compared with the 5dp threshold.
                        val maxDist = kotlin.math.max(absDx, absDy)

                        if (maxDist > cancelThreshold) {
                            // 移动超阈值：取消长按
                            gestureCanceled = true
                            // Once cancelled, movement is no longer checked, but a later lift
                            // still counts as a tap.
                            longPressJob.cancel()
                        }
                    }

                    if (isUp) {
                        // 抬起时作为 tap 处理
                        gestureCompleted = true
                        val onTap = currentOnTap.value
                        if (onTap != null) {
                            onTap()
                        } else {
                            currentOnKeyPress.value("space")
                        }
                    }
                } else {
                    // 长按菜单已弹出：检测手指在哪个 item 上
                    val keyBounds = buttonBounds.value
                    val keyWidth = keyBounds.right - keyBounds.left
                    // With a 300px key and 3 items, each item is 100px wide. The 0.5 offset with
                    // several items means a drag of dx=60 gives 1.1, so index 1, while dx=-60
                    // gives -0.1, which truncates to 0. A single item always maps to index 0.
                    val itemWidth = keyWidth / longPressItems.size
                    val itemCenterOffset = if (longPressItems.size > 1) 0.5f else 0f
                    val newIndex = ((change.position.x - downX) / itemWidth + itemCenterOffset).toInt()
                        .coerceIn(0, longPressItems.size - 1)

                    // 高亮索引变化时刷新浮层
                    if (!isUp && newIndex != lastHighlightIndex) {
                        lastHighlightIndex = newIndex
                        onSwipeStateChange?.invoke(
                            SwipeState(
                                false, null, false, null, true, null, false, true,
                                longPressItems, newIndex, currentLongPressDrawableIds.value
                            ),
                            buttonBounds.value
                        )
                    }

                    // Consuming the change marks it as handled for other pointer handlers while
                    // the menu is open.
                    change.consume()

                    if (isUp) {
                        gestureCompleted = true
                        val selected = longPressItems.getOrNull(newIndex)
                        if (selected != null) {
                            currentOnLongPressSelect.value?.invoke(selected)
                        }
                    }
                }
                if (gestureCompleted) break@eventLoop
                event = awaitPointerEvent()
            }
        } finally {
            // Cancelling here also stops a popup that has not fired yet when the gesture coroutine
            // itself is cancelled or throws.
            longPressJob.cancel()
            // 始终清理浮层
            onSwipeStateChange?.invoke(SwipeState(), buttonBounds.value)
            // 手势未正常结束且长按未触发 → 兜底触发 tap
            if (!gestureCompleted && !longPressTriggered) {
                val onTap = currentOnTap.value
                if (onTap != null) {
                    onTap()
                } else {
                    currentOnKeyPress.value("space")
                }
            }
        }
        // Release is reported only after the finally block has run, once the overlay has been
        // cleared.
        currentOnKeyRelease.value?.invoke("space")

    } else {
        // ---- 语音长按 + Tap + 滑动模式 ----
        var longPressTriggered = false

        // 长按任务触发时通过回调置位 longPressTriggered
        val longPressJob = coroutineScope.launch {
            runLongPressVoice({ longPressTriggered = true }, sttEnabled, context,
                currentOnLongPress, currentOnVoiceModeChange)
        }

        val swipedDirection = if (currentOnSwipe.value != null) {
            // A lambda is passed instead of the flag's value, so the current state of the long
            // press is read when it is needed.
            awaitSwipeDirection(down) { longPressTriggered }
        } else {
            waitForUpOrCancellation()
            null
        }

        // Cancelling before dispatch prevents voice long-press from firing after the finger has
        // lifted.
        longPressJob.cancel()
        currentOnKeyRelease.value?.invoke("space")

        // A detected swipe takes priority, and tap or space is sent only when there was neither a
        // swipe nor a long press.
        if (swipedDirection != null && currentOnSwipe.value != null) {
            currentOnSwipe.value?.invoke(swipedDirection)
        } else if (!longPressTriggered) {
            val onTap = currentOnTap.value
            if (onTap != null) {
                onTap()
            } else {
                currentOnKeyPress.value("space")
            }
        }
    }
}
