/*
 * Turns a drag on a landscape keyboard key into clicks, vertical swipes that send text, and left
 * or right swipe actions, all through shared Compose state objects passed in by the caller. A drag
 * start resets every flag and offset and reports a pressed SwipeState. Each drag event adds to the
 * X and Y offsets and may fire each swipe action once per gesture. Drag end and cancel both clear
 * the same state and report a default SwipeState. Only drag end can produce a click.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Owns no state of its own: every flag and offset is a MutableState shared with the caller.
 * Callbacks arrive as State wrappers, so each event reads the latest lambda and text without
 * rebuilding the handler.
 */
internal class SwipeableKeyButtonLandscapeDragHandler(
    private val dragActivated: MutableState<Boolean>,
    private val isPressed: MutableState<Boolean>,
    private val clickEmitted: MutableState<Boolean>,
    private val dragOffsetY: MutableState<Float>,
    private val dragOffsetX: MutableState<Float>,
    private val hasTriggeredSwipeUp: MutableState<Boolean>,
    private val hasTriggeredSwipeDown: MutableState<Boolean>,
    private val hasTriggeredSwipeLeft: MutableState<Boolean>,
    private val hasTriggeredSwipeRight: MutableState<Boolean>,
    private val isSwiping: MutableState<Boolean>,
    private val isSwipeDown: MutableState<Boolean>,
    private val currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
    private val currentPressText: State<String>,
    private val buttonBounds: MutableState<Rect>,
    private val swipeUpThreshold: Float,
    private val swipeDownThreshold: Float,
    private val currentOnClick: State<() -> Unit>,
    private val horizontalSwipeSuppressThreshold: Float,
    private val suppressCursorMove: MutableState<Boolean>,
    private val swipeLeftThreshold: Float,
    private val swipeRightThreshold: Float,
    private val bubbleShowThresholdUp: Float,
    private val bubbleShowThresholdDown: Float,
    private val currentSwipeText: State<String?>,
    private val currentSwipeDownText: State<String?>,
    private val currentOnSwipe: State<((String) -> Unit)?>,
    private val currentOnSwipeDown: State<((String) -> Unit)?>,
    private val currentOnSwipeLeft: State<(() -> Unit)?>,
    private val currentOnSwipeRight: State<(() -> Unit)?>
) : PointerInputEventHandler {
    // Runs one gesture loop per pointer input scope. detectDragGestures starts only after touch
    // slop, so a press that never moves does not reach these callbacks.
    override suspend fun PointerInputScope.invoke() {
        // For each gesture the order is onDragStart, any number of onDrag calls, then either
        // onDragEnd or onDragCancel.
        detectDragGestures(
            onDragStart = { _ ->
                dragActivated.value = true
                isPressed.value = true
                clickEmitted.value = false
                dragOffsetY.value = 0f
                dragOffsetX.value = 0f
                hasTriggeredSwipeUp.value = false
                hasTriggeredSwipeDown.value = false
                hasTriggeredSwipeLeft.value = false
                hasTriggeredSwipeRight.value = false
                isSwiping.value = false
                isSwipeDown.value = false
                currentOnSwipeStateChange.value?.invoke(
                    SwipeState(pressText = currentPressText.value, isPressed = true),
                    buttonBounds.value
                )
            },
            onDragEnd = {
                onDragEnd(
                    swipeUpThreshold,
                    swipeDownThreshold,
                    dragOffsetY,
                    clickEmitted,
                    hasTriggeredSwipeUp,
                    hasTriggeredSwipeDown,
                    hasTriggeredSwipeLeft,
                    hasTriggeredSwipeRight,
                    currentOnClick,
                    dragActivated,
                    isPressed,
                    dragOffsetX,
                    isSwiping,
                    isSwipeDown,
                    currentOnSwipeStateChange,
                    buttonBounds
                )
            },
            onDragCancel = {
                if (hasTriggeredSwipeUp.value ||
                    hasTriggeredSwipeDown.value ||
                    hasTriggeredSwipeLeft.value ||
                    hasTriggeredSwipeRight.value
                ) {
                    // A cancelled drag that already fired a swipe leaves clickEmitted true, while
                    // one that fired nothing keeps its current value. Cancel never calls the click
                    // action.
                    clickEmitted.value = true
                }

                dragActivated.value = false
                isPressed.value = false
                dragOffsetY.value = 0f
                dragOffsetX.value = 0f
                hasTriggeredSwipeUp.value = false
                hasTriggeredSwipeDown.value = false
                hasTriggeredSwipeLeft.value = false
                hasTriggeredSwipeRight.value = false
                isSwiping.value = false
                isSwipeDown.value = false

                currentOnSwipeStateChange.value?.invoke(
                    SwipeState(),
                    buttonBounds.value
                )
            },
            onDrag = { _, dragAmount ->
                dragOffsetX.value = dragOffsetX.value + dragAmount.x
                dragOffsetY.value = dragOffsetY.value + dragAmount.y

                val swipeTextValue = currentSwipeText.value
                val swipeDownTextValue = currentSwipeDownText.value
                val onSwipeAction = currentOnSwipe.value
                val onSwipeDownAction = currentOnSwipeDown.value
                val onSwipeLeftAction = currentOnSwipeLeft.value
                val onSwipeRightAction = currentOnSwipeRight.value
                val onSwipeStateChangeAction = currentOnSwipeStateChange.value

                if (shouldSuppressCursorMove(
                        onSwipeLeftAction != null || onSwipeRightAction != null,
                        dragOffsetX.value,
                        dragOffsetY.value,
                        horizontalSwipeSuppressThreshold
                    )
                ) {
                    // Suppression is only ever turned on here. This handler never clears it, not
                    // even on end or cancel.
                    suppressCursorMove.value = true
                }

                if (dragOffsetX.value < swipeLeftThreshold &&
                    !hasTriggeredSwipeLeft.value &&
                    onSwipeLeftAction != null
                ) {
                    // The flag is set before the action runs, so the left action fires at most
                    // once per gesture. With a threshold of -40 and moves of -15 then -30, the
                    // total of -45 fires on the second event and not after it.
                    hasTriggeredSwipeLeft.value = true
                    onSwipeLeftAction.invoke()
                }

                if (dragOffsetX.value > swipeRightThreshold &&
                    !hasTriggeredSwipeRight.value &&
                    onSwipeRightAction != null
                ) {
                    // Left and right are checked separately against the running total, so one
                    // gesture can fire both if the finger goes past one threshold and then back
                    // past the other.
                    hasTriggeredSwipeRight.value = true
                    onSwipeRightAction.invoke()
                }

                if (dragOffsetY.value < 0f) {
                    // The bubble logic and the trigger logic below share the sign test, so a Y
                    // offset of exactly 0 changes neither.
                    val shouldShowSwipe = swipeTextValue != null &&
                        dragOffsetY.value < bubbleShowThresholdUp
                    
                    // A callback is sent only when visibility flips, not on every move. This keeps
                    // state-change notifications to one per crossing of bubbleShowThresholdUp.
                    if (shouldShowSwipe != isSwiping.value) {
                        isSwiping.value = shouldShowSwipe
                        isSwipeDown.value = false
                        // The swipe text read at the start of this event goes out with the state,
                        // so the bubble shows the text that was current at the time.
                        onSwipeStateChangeAction?.invoke(
                            SwipeState(isSwiping = shouldShowSwipe, swipeText = swipeTextValue, isSwipeDown = false),
                            buttonBounds.value
                        )
                    }
                } else if (dragOffsetY.value > 0f) {
                    // Mirrors the upward case using bubbleShowThresholdDown and the swipe-down
                    // text.
                    val shouldShowSwipeDown = swipeDownTextValue != null &&
                        dragOffsetY.value > bubbleShowThresholdDown
                    
                    if (shouldShowSwipeDown != isSwipeDown.value) {
                        isSwipeDown.value = shouldShowSwipeDown
                        // isSwiping follows the down bubble as well, so isSwiping means any bubble
                        // is shown, and isSwipeDown says which one.
                        isSwiping.value = shouldShowSwipeDown
                        onSwipeStateChangeAction?.invoke(
                            SwipeState(isSwiping = shouldShowSwipeDown, swipeText = swipeDownTextValue, isSwipeDown = true),
                            buttonBounds.value
                        )
                    }
                }

                if (dragOffsetY.value < 0f) {
                    // Firing requires the text, the action and no earlier trigger. If the text or
                    // action is null the gesture can pass the threshold without firing, and it may
                    // still fire later in the same drag once both are present.
                    if (!hasTriggeredSwipeUp.value && swipeTextValue != null && onSwipeAction != null) {
                        // The up threshold is compared with "less than" against a negative offset,
                        // so it fires once the finger is higher than the threshold. For example,
                        // with a threshold of -60, an offset of -65 fires.
                        if (dragOffsetY.value < swipeUpThreshold) {
                            hasTriggeredSwipeUp.value = true
                            // The action receives the text value read at the start of this event,
                            // not a value read again after the flags change.
                            onSwipeAction.invoke(swipeTextValue)
                        }
                    }
                } else if (dragOffsetY.value > 0f) {
                    if (!hasTriggeredSwipeDown.value && swipeDownTextValue != null && onSwipeDownAction != null) {
                        if (dragOffsetY.value > swipeDownThreshold) {
                            hasTriggeredSwipeDown.value = true
                            onSwipeDownAction.invoke(swipeDownTextValue)
                        }
                    }
                }
            }
        )
    }

    // Kept in the companion with all state passed in, so the end-of-drag logic can run without a
    // handler instance.
    internal companion object {
        /**
         * Receives the same shared state objects the handler holds and works on them in place.
         */
        internal fun onDragEnd(
            swipeUpThreshold: Float,
            swipeDownThreshold: Float,
            dragOffsetY: MutableState<Float>,
            clickEmitted: MutableState<Boolean>,
            hasTriggeredSwipeUp: MutableState<Boolean>,
            hasTriggeredSwipeDown: MutableState<Boolean>,
            hasTriggeredSwipeLeft: MutableState<Boolean>,
            hasTriggeredSwipeRight: MutableState<Boolean>,
            currentOnClick: State<() -> Unit>,
            dragActivated: MutableState<Boolean>,
            isPressed: MutableState<Boolean>,
            dragOffsetX: MutableState<Float>,
            isSwiping: MutableState<Boolean>,
            isSwipeDown: MutableState<Boolean>,
            currentOnSwipeStateChange: State<((SwipeState, Rect) -> Unit)?>,
            buttonBounds: MutableState<Rect>
        ) {
            // A drag that stays between both vertical thresholds counts as a click
            if (dragOffsetY.value > swipeUpThreshold && dragOffsetY.value < swipeDownThreshold) {
                // This runs before the reset below because emitClick is handed the triggered flags
                // and clickEmitted. Resetting first would pass it cleared flags. Horizontal
                // movement plays no part in choosing this branch.
                emitClick(clickEmitted, hasTriggeredSwipeUp, hasTriggeredSwipeDown, hasTriggeredSwipeLeft, hasTriggeredSwipeRight, currentOnClick)
            }

            // From here the code matches onDragCancel's reset, so after either ending the next
            // gesture starts from the same state. onDragStart also resets these values.
            dragActivated.value = false
            isPressed.value = false
            dragOffsetY.value = 0f
            dragOffsetX.value = 0f
            hasTriggeredSwipeUp.value = false
            hasTriggeredSwipeDown.value = false
            hasTriggeredSwipeLeft.value = false
            hasTriggeredSwipeRight.value = false
            isSwiping.value = false
            isSwipeDown.value = false
            // A default SwipeState tells the listener the gesture is over, sent with the key's
            // current bounds.
            currentOnSwipeStateChange.value?.invoke(
                SwipeState(),
                buttonBounds.value
            )
        }
    }
}
