/*
 * Waits out the long-press delay, then marks the press as a long press, plays haptic feedback and
 * publishes a state that opens the candidate list. The caller shares the BooleanRef, so it can
 * tell afterwards whether the long press fired.
 */
package com.melrorio.xime.ui.keyboard

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * 长按计时任务（0.4秒后触发长按）
 */
internal class SwipeableKeyButtonLongPressJob(
    private val localLongPressTriggered: Ref.BooleanRef,
    private val view: View,
    private val items: List<String>,
    private val currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    private val buttonBounds: MutableState<Rect>
) {
    /**
     * Runs in a coroutine the caller can cancel. Cancelling during the delay throws and skips
     * every later step, so a short tap never sets the flag.
     */
    suspend fun execute() {
        delay(400)
        // Set first so the flag is already true when listeners react to the state sent below.
        localLongPressTriggered.element = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // The selection starts at the first entry of items.
        currentOnSwipeStateChange.value?.invoke(
            SwipeState(
                isPressed = true,
                isLongPressShowing = true,
                longPressItems = items,
                selectedIndex = 0
            ),
            buttonBounds.value
        )
    }
}
