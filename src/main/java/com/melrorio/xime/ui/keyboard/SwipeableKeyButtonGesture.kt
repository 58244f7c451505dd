/*
 * Runs one press of a key that has long-press candidates, from the first down to release or
 * interruption. Once the pointer goes down, it reports the press and starts a coroutine that waits
 * for a long press. The loop then handles each pointer event. Before the long press fires,
 * movement beyond a small slop cancels that wait. After it fires, horizontal travel picks a
 * candidate. On release the code either selects that candidate or emits a click. The finally block
 * always tears down the press state, and it emits a click if no release was seen.
 */
package com.melrorio.xime.ui.keyboard

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.melrorio.xime.correction.KeyTapLogger
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * SwipeableKeyButton 触摸手势处理函数。
 *
 * 处理按下→移动→抬起的完整生命周期：
 * 1. 记录按下位置
 * 2. 启动长按协程，超时后展示候选词列表
 * 3. 长按后滑动时实时报告候选词索引
 * 4. 抬起时根据模式决定点击/长按选择
 * 5. 长按模式下消费移动事件，跳过已被消费的事件
 */
@Suppress("LambdaParameter")
internal suspend fun AwaitPointerEventScope.swipeableKeyButtonGesture(
    scope: CoroutineScope,
    density: Density,
    isPressed: MutableState<Boolean>,
    clickEmitted: MutableState<Boolean>,
    gesturePeakDx: MutableState<Float>,
    lastPressOffset: MutableState<Offset>,
    currentLongPressItems: State<List<String>?>,
    currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    currentPressText: State<String?>,
    buttonBounds: MutableState<Rect>,
    currentOnPress: State<(() -> Unit)?>,
    view: View,
    currentLongPressDrawableIds: State<List<Int>?>,
    currentOnLongPressSelect: State<((String) -> Unit)?>,
    horizontalClickCancelThreshold: Float,
    hasTriggeredSwipeUp: MutableState<Boolean>,
    hasTriggeredSwipeDown: MutableState<Boolean>,
    hasTriggeredSwipeLeft: MutableState<Boolean>,
    hasTriggeredSwipeRight: MutableState<Boolean>,
    currentText: State<String?>,
    currentOnClick: State<(() -> Unit)?>,
    currentOnRelease: State<(() -> Unit)?>
) {
    // requireUnconsumed = false lets the key start a press even when another handler already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    isPressed.value = true
    clickEmitted.value = false
    gesturePeakDx.value = 0f
    lastPressOffset.value = down.position

    val downX = down.position.x
    val downY = down.position.y

    // A BooleanRef lets the launched coroutine and this event loop share one mutable long-press
    // flag.
    val longPressTriggered = Ref.BooleanRef()
    var selectedIndex = 0
    var lastNotifiedIndex = -1

    // With no candidate list the function returns here, before any press callback, coroutine or
    // event loop.
    val longPressItems = currentLongPressItems.value ?: return

    // 通知查看者进入按压状态（长按模式，等待判定）
    currentOnSwipeStateChange.value?.invoke(
        SwipeState(isPressed = true, pressText = currentPressText.value),
        buttonBounds.value
    )
    currentOnPress.value?.invoke()

    // The coroutine is launched in the outer scope, so its timeout runs while this scope keeps
    // awaiting pointer events.
    val longPressJob: Job = scope.launch {
        awaitLongPressAndSelect(
            longPressTriggered,
            view,
            longPressItems,
            currentOnSwipeStateChange,
            currentLongPressDrawableIds,
            buttonBounds
        )
    }

    // For example, at density 2.75 this slop is 13.75 px on either axis.
    val cancelThresholdPx = with(density) { 5.dp.toPx() }
    var completed = false
    try {
        while (!completed) {
            val event = awaitPointerEvent()
            // An event with no changes ends the loop with completed still false, so the finally
            // block emits a fallback click.
            val change = event.changes.firstOrNull() ?: break
            val isUp = change.changedToUpIgnoreConsumed()

            // 记录最大水平位移
            val dx = change.position.x - downX
            val dy = change.position.y - downY
            // Only near-horizontal moves count toward the peak. With dx = 40, dy = 8 gives 40 > 32
            // and is recorded, while dy = 12 gives 48 and is not.
            if (abs(dx) > abs(dy) * 4f) {
                gesturePeakDx.value = max(gesturePeakDx.value, abs(dx))
            }

            // 跳过已被消费的非抬起事件
            if (!isUp && change.isConsumed) continue

            // 非长按模式、移动超过阈值时取消长按
            if (!longPressTriggered.element) {
                val moveX = change.position.x - downX
                val moveY = change.position.y - downY
                if (abs(moveX) > cancelThresholdPx || abs(moveY) > cancelThresholdPx) {
                    longPressJob.cancel()
                }
            }

            // 长按模式下：根据滑动位置高亮候选项
            if (longPressTriggered.element) {
                val moveX = change.position.x - downX
                val bounds = buttonBounds.value
                // moveX is measured from the down point, not the key's left edge. With a 120 px
                // width and 3 items, itemWidth is 40 and moveX 50 gives 1.25 + 0.5, which
                // truncates to 1. A moveX of -30 gives -0.25, which becomes 0.
                val itemWidth = (bounds.right - bounds.left) / longPressItems.size.toFloat()
                val approximateIndex = (moveX / itemWidth + if (longPressItems.size > 1) 0.5f else 0f)
                    .toInt().coerceIn(0, longPressItems.size - 1)
                // The selection callback fires only when the index changes, not on every move.
                if (approximateIndex != lastNotifiedIndex) {
                    lastNotifiedIndex = approximateIndex
                    selectedIndex = approximateIndex
                    currentOnSwipeStateChange.value?.invoke(
                        SwipeState(
                            isPressed = true,
                            isLongPressShowing = true,
                            longPressItems = longPressItems,
                            selectedIndex = selectedIndex,
                            longPressDrawableIds = currentLongPressDrawableIds.value ?: emptyList()
                        ),
                        buttonBounds.value
                    )
                }
                // Moves are consumed in long-press mode so that other handlers skip them.
                change.consume()
            }

            // 抬起处理
            if (isUp) {
                // completed is set before the callbacks, so the finally block does not emit a
                // second click.
                completed = true
                if (longPressTriggered.element) {
                    // 长按模式：抬起时选中当前高亮项
                    val item = longPressItems.getOrNull(selectedIndex)
                    if (item != null) {
                        clickEmitted.value = true
                        // The tap is logged at the down coordinates, not the release point.
                        KeyTapLogger.recordTap(item, downX, downY, buttonBounds.value, density.density)
                        currentOnLongPressSelect.value?.invoke(item)
                    }
                } else {
                    // 点击模式：触发 onClick
                    emitClick(
                        horizontalClickCancelThreshold, density, clickEmitted,
                        hasTriggeredSwipeUp, hasTriggeredSwipeDown,
                        hasTriggeredSwipeLeft, hasTriggeredSwipeRight,
                        gesturePeakDx, currentText, buttonBounds, currentOnClick,
                        downX, downY
                    )
                }
            }
        }
    } finally {
        // This runs on release, break or cancellation. SwipeState() with defaults resets any
        // visible candidate popup.
        longPressJob.cancel()
        isPressed.value = false
        currentOnRelease.value?.invoke()
        currentOnSwipeStateChange.value?.invoke(SwipeState(), buttonBounds.value)

        // 未正常抬起（事件中断或取消）时，以最后按下位置触发点击
        if (!completed) {
            // In this function lastPressOffset is only written at the down event, so this click
            // uses the press origin.
            val upOffset = lastPressOffset.value
            emitClick(
                horizontalClickCancelThreshold, density, clickEmitted,
                hasTriggeredSwipeUp, hasTriggeredSwipeDown,
                hasTriggeredSwipeLeft, hasTriggeredSwipeRight,
                gesturePeakDx, currentText, buttonBounds, currentOnClick,
                upOffset.x, upOffset.y
            )
        }
    }
}
