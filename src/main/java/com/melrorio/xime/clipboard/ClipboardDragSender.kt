/*
 * Adds a modifier that waits out a long press on one pointer, vibrates, and then either reports a
 * plain long press when the finger lifts or asks the caller to start a drag once the finger moves
 * far enough. The callbacks go through rememberUpdatedState, so the remembered handler calls the
 * latest lambdas without being rebuilt. Each gesture has two steps: a timed wait for the long
 * press, then a tracking loop that consumes every move.
 */
package com.melrorio.xime.clipboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private const val DRAG_START_THRESHOLD_DP = 24f

fun Modifier.clipboardLongPressDrag(
    key: Any?,
    enabled: Boolean,
    onLongPress: () -> Unit,
    onStartDrag: () -> Boolean,
): Modifier = composed {
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnStartDrag by rememberUpdatedState(onStartDrag)
    val hapticFeedback = LocalHapticFeedback.current
    val dragThresholdPx = with(LocalDensity.current) { DRAG_START_THRESHOLD_DP.dp.toPx() }
    val handleLongPressDrag = remember(
        enabled,
        hapticFeedback,
        dragThresholdPx,
    ) {
        PointerInputEventHandler {
            if (enabled) {
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)

                    // The long press only counts when the timeout expires before the
                    // pointer lifts or its events get consumed by someone else.
                    var longPressed = false
                    try {
                        // The long press is detected only when this timeout throws. Returning
                        // early means the pointer lifted or another handler took the events.
                        withTimeout(viewConfiguration.longPressTimeoutMillis) {
                            var trackedId = down.id
                            var firstRelevantEvent = true
                            while (true) {
                                val event = awaitPointerEvent()
                                // Events without the tracked pointer are skipped and do not end
                                // the wait.
                                val change = event.changes.firstOrNull { it.id == trackedId } ?: continue
                                if (change.changedToUp() || change.isConsumed) {
                                    return@withTimeout
                                }
                                // From the second relevant event on, the Final pass is also
                                // checked, so consumption by any handler on that event cancels the
                                // long press.
                                if (!firstRelevantEvent) {
                                    val finalEvent = awaitPointerEvent(PointerEventPass.Final)
                                    if (finalEvent.changes.any { it.isConsumed }) {
                                        return@withTimeout
                                    }
                                }
                                firstRelevantEvent = false
                                trackedId = change.id
                            }
                        }
                    } catch (e: PointerEventTimeoutCancellationException) {
                        longPressed = true
                    }
                    if (!longPressed) return@awaitEachGesture

                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    var dragStarted = false
                    var dragRejected = false

                    while (true) {
                        val event = awaitPointerEvent()
                        // If the original pointer disappears from an event, the gesture ends
                        // without calling either callback.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            // Lifting calls onLongPress only when no drag was tried, so a rejected
                            // drag also suppresses it.
                            if (!dragStarted && !dragRejected) {
                                currentOnLongPress()
                            }
                            break
                        }
                        val dx = change.position.x - down.position.x
                        val dy = change.position.y - down.position.y
                        // Each axis is tested on its own, and onStartDrag runs at most once per
                        // gesture. Its result decides whether the drag started or was rejected.
                        if (!dragStarted && !dragRejected &&
                            (abs(dx) > dragThresholdPx || abs(dy) > dragThresholdPx)
                        ) {
                            dragStarted = currentOnStartDrag()
                            dragRejected = !dragStarted
                        }

                        // After the long press, every change of this pointer is consumed so that
                        // others ignore it. An accepted drag stops tracking here.
                        change.consume()
                        if (dragStarted) break
                    }
                }
            }
        }
    }

    // A change to key, enabled or the remembered handler restarts pointer input.
    pointerInput(key, enabled, handleLongPressDrag)
}
