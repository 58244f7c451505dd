/*
 * Detects presses on keyboard keys while tolerating small finger drift, in two forms. One is a
 * composed Modifier that emits press, release and cancel interactions for ripple feedback and
 * calls the click or long-click callback. The other is a suspend detector run inside pointerInput
 * that reports press start, press end, tap and long press. Both loop over pointer events inside
 * awaitEachGesture and bound each wait by the long-press time still remaining, treating a timeout
 * as a long press. The modifier sums path length, while the detector sums net displacement.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.unit.dp

/**
 * 带容差的点击修饰符。
 *
 * 本修饰符不使用 Button 内部的 `tapGesture`，而是手动处理指针事件：
 * 只有当累计位移超过容差时才取消点击，容许小幅度晃动。
 */
fun Modifier.tolerantClick(
    enabled: Boolean = true,
    showRipple: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // rememberUpdatedState lets the running gesture coroutine call the newest lambdas without
    // restarting pointerInput when only the callbacks change.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    val currentEnabled by rememberUpdatedState(enabled)
    // A caller-supplied source lets other visuals share the press state; otherwise a remembered
    // source survives recomposition.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val indication = if (showRipple) LocalIndication.current else null
    val indicationModifier = if (indication != null) Modifier.indication(source, indication) else Modifier

    indicationModifier.then(
        Modifier
            .pointerInput(currentEnabled, onLongClick != null) {
                // When disabled, no events are handled, so there is neither a click nor a ripple.
                if (!currentEnabled) return@pointerInput
                // 容差取 touchSlop 的两倍与 12dp 中的较大者
                val maxTravelPx = maxOf(viewConfiguration.touchSlop * 2f, 12.dp.toPx())
                val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
                awaitEachGesture {
                    // requireUnconsumed = false lets a down already consumed by another handler
                    // still start a press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val press = PressInteraction.Press(down.position)
                    // 使用 tryEmit 发送交互事件，避免在 pointer input scope 中调用挂起函数
                    source.tryEmit(press)

                    // travel adds up path length rather than net displacement, so wobbling back
                    // and forth still counts toward the limit.
                    var travel = 0f

                    var isDragging = false
                    var hasLongPressed = false
                    var hasLongPressCallback = onLongClick != null
                    var lastEventTime = down.uptimeMillis
                    while (true) {
                        val event = if (hasLongPressCallback) {
                            // The remaining time is measured from the down to the last event's
                            // timestamp. For example, with a 500ms timeout and the last event
                            // 180ms after the down, the next wait is 320ms.
                            val elapsed = lastEventTime - down.uptimeMillis
                            val remaining = longPressTimeoutMillis - elapsed
                            withTimeoutOrNull(remaining.coerceAtLeast(0L)) {
                                awaitPointerEvent()
                            }
                        } else {
                            awaitPointerEvent()
                        }
                        // A null event means the remaining long-press time ran out with no pointer
                        // event.
                        if (event == null) {
                            // 超时 → 触发长按
                            hasLongPressed = true
                            // Clearing the flag makes later waits unbounded, and hasLongPressed
                            // forces a Cancel instead of a click at release.
                            hasLongPressCallback = false
                            currentOnLongClick?.invoke()
                            source.tryEmit(PressInteraction.Cancel(press))
                            continue
                        }
                        event.changes.firstOrNull()?.let { lastEventTime = it.uptimeMillis }
                        // Any still-pressed pointer keeps the gesture alive, so it ends only when
                        // every pointer is up.
                        val dragChange = event.changes.firstOrNull { it.pressed }
                        val upChange = event.changes.firstOrNull { it.changedToUp() }
                        val change = dragChange ?: upChange

                        travel += change?.positionChange()?.getDistance() ?: 0f

                        if (dragChange == null) {
                            // 所有指针抬起
                            if (upChange != null && !hasLongPressed && travel <= maxTravelPx) {
                                currentOnClick()
                                source.tryEmit(PressInteraction.Release(press))
                            } else {
                                source.tryEmit(PressInteraction.Cancel(press))
                            }
                            break
                        } else {
                            // Exceeding the tolerance only stops the long-press timer. The press
                            // continues, and the final up is reported as a Cancel.
                            if (hasLongPressCallback && travel > maxTravelPx) {
                                // 移动超出容差，取消长按
                                hasLongPressCallback = false
                            }
                        }
                    }
                }
            }
    )
}

/**
 * 带容差的点击/长按手势检测。
 *
 * - 位移未超过 [slopPx] 的点按 → [onTap]
 * - 按住超过系统长按阈值 → [onLongPress]，松手不再触发 onTap
 * - 移动超出容差或指针被其他处理消费 → 取消手势，不触发 onTap
 *
 * 每次手势结束时都会以是否正常抬起调用 [onPressEnd]。
 */
suspend fun PointerInputScope.detectTolerantTapGestures(
    onPress: (Offset) -> Unit = {},
    onPressEnd: (Boolean) -> Unit = {},
    onTap: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    slopPx: Float = viewConfiguration.touchSlop,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Consuming the down marks it as handled for other pointer handlers.
        down.consume()
        onPress(down.position)

        val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
        // netMove sums signed deltas, so moving away and back cancels out.
        var netMove = Offset.Zero
        var longPressFired = false
        var awaitingLongPress = onLongPress != null
        var lastEventTime = down.uptimeMillis
        var released = false
        var cancelled = false
        // finally makes onPressEnd run even when the coroutine is cancelled, for example when
        // pointerInput restarts, and released is then false.
        try {
            while (true) {
                val event = if (awaitingLongPress) {
                    val elapsed = lastEventTime - down.uptimeMillis
                    val remaining = longPressTimeoutMillis - elapsed
                    withTimeoutOrNull(remaining.coerceAtLeast(0L)) {
                        awaitPointerEvent()
                    }
                } else {
                    awaitPointerEvent()
                }
                if (event == null) {
                    // 超时 → 触发长按
                    longPressFired = true
                    awaitingLongPress = false
                    onLongPress?.invoke()
                    continue
                }
                event.changes.firstOrNull()?.let { lastEventTime = it.uptimeMillis }
                // Only the original pointer is followed. If it is missing from the event or
                // another handler consumed it, the gesture is cancelled.
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null || change.isConsumed) {
                    cancelled = true
                    break
                }

                // The up is checked before the long-press branch, so a release after a long press
                // still counts as released, while onTap stays suppressed.
                if (change.changedToUpIgnoreConsumed()) {
                    released = true
                    change.consume()
                    break
                }

                // After a long press, movement no longer cancels, and changes are consumed until
                // the finger lifts.
                if (longPressFired) {
                    change.consume()
                    continue
                }

                netMove += change.positionChangeIgnoreConsumed()
                // Example: with slopPx 8 and moves of (5,0) then (0,6), the distance is about 7.8,
                // so the press continues. Unlike the modifier, reaching exactly slopPx cancels.
                if (netMove.getDistance() >= slopPx) {
                    // 移动超出容差，取消手势
                    cancelled = true
                    break
                }
            }
        } finally {
            onPressEnd(released)
        }
        // onTap runs only after onPressEnd has already been called.
        if (released && !cancelled && !longPressFired) {
            onTap()
        }
    }
}
