/*
 * Reads one shift-key gesture. A press marks the key pressed and reports "shift" down, then either
 * sends a swipe direction or fires the tap action at once. A second press within the double-tap
 * timeout then fires the caps action. Callbacks arrive as State, so the running gesture reads
 * whichever lambdas are current.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Shift 大写键手势处理逻辑
 */
internal suspend fun AwaitPointerEventScope.shiftCapsKeyGesture(
    onKeyPressDown: ((String) -> Unit)?,
    onKeyPress: (String) -> Unit,
    isPressed: MutableState<Boolean>,
    currentOnSwipe: State<((String) -> Unit)?>,
    currentOnTap: State<(() -> Unit)?>,
    currentOnDoubleTap: State<(() -> Unit)?>,
) {
    val down = awaitFirstDown()
    isPressed.value = true
    onKeyPressDown?.invoke("shift")

    // Check for swipe
    if (currentOnSwipe.value != null) {
        // A non-null direction ends the gesture as a swipe. On null, it falls through to tap
        // handling.
        val isSwipe = awaitSwipeDirection(down) { false }
        if (isSwipe != null) {
            currentOnSwipe.value?.invoke(isSwipe)
            isPressed.value = false
            return
        }
    }

    // Single tap action
    if (currentOnTap.value != null) {
        // The tap fires on press, before release, so a following double tap comes after the single
        // action.
        currentOnTap.value?.invoke()
    } else {
        onKeyPress("shift_single")
    }

    val firstUp = waitForUpOrCancellation()
    // A cancelled pointer skips the double-tap wait.
    if (firstUp == null) {
        isPressed.value = false
        return
    }

    // Check for double tap
    val timeoutMillis = viewConfiguration.doubleTapTimeoutMillis
    // This is null if no second press comes within the timeout, which leaves only the single-tap
    // action.
    val secondDown = withTimeoutOrNull(timeoutMillis) {
        awaitFirstDown()
    }

    if (secondDown != null) {
        if (currentOnDoubleTap.value != null) {
            currentOnDoubleTap.value?.invoke()
        } else {
            onKeyPress("shift_caps")
        }
        // Waits for the second release, so the key stays shown as pressed while held.
        waitForUpOrCancellation()
    }
    isPressed.value = false
}
