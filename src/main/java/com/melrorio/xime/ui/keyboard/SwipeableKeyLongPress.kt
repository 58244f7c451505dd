/*
 * Waits 400 ms and then marks the long press as fired through the shared Ref, so the caller's
 * pointer loop can see it. It then plays haptic feedback and reports the popup with the first item
 * selected. Null drawable ids are sent as an empty list.
 */
package com.melrorio.xime.ui.keyboard

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun awaitLongPressAndSelect(
    longPressTriggered: Ref.BooleanRef,
    view: View,
    items: List<String>,
    currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    currentLongPressDrawableIds: State<List<Int>?>,
    buttonBounds: MutableState<Rect>
) {
    delay(400)
    longPressTriggered.element = true
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    currentOnSwipeStateChange.value?.invoke(
        SwipeState(
            isPressed = true,
            isLongPressShowing = true,
            longPressItems = items,
            selectedIndex = 0,
            longPressDrawableIds = currentLongPressDrawableIds.value ?: emptyList()
        ),
        buttonBounds.value
    )
}
