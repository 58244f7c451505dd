/*
 * Packages one landscape key release as a no-argument function object, so the release can be
 * passed wherever a () -> Unit callback is expected. The start coordinates are fixed when the
 * object is built. Every other argument is a State holder handed through unchanged, so
 * SwipeableKeyButtonLandscapeHandler.handleRelease works on the same state the caller holds.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class SwipeableKeyButtonLandscapeReleaseAction(
    private val startX: Float,
    private val startY: Float,
    private val pressOffset: MutableState<Offset>,
    private val isPressed: MutableState<Boolean>,
    private val clickEmitted: MutableState<Boolean>,
    private val gesturePeakDx: MutableState<Float>,
    private val hasTriggeredSwipeUp: MutableState<Boolean>,
    private val hasTriggeredSwipeDown: MutableState<Boolean>,
    private val currentText: State<String?>,
    private val hasTriggeredSwipeLeft: MutableState<Boolean>,
    private val hasTriggeredSwipeRight: MutableState<Boolean>,
    private val dragActivated: MutableState<Boolean>,
    private val buttonBounds: MutableState<Rect>,
    private val isDragging: MutableState<Boolean>,
    private val currentOnRelease: State<(() -> Unit)?>,
    private val lastOffset: MutableState<Offset>,
) : () -> Unit {
    /**
     * Each call forwards the same captured start point and whatever the holders contain at that
     * moment.
     */
    override fun invoke() {
        // Named arguments match each field to its parameter one to one, so the long list cannot be
        // mixed up by position.
        SwipeableKeyButtonLandscapeHandler.handleRelease(
            startX = startX, startY = startY, pressOffset = pressOffset, isPressed = isPressed,
            clickEmitted = clickEmitted, gesturePeakDx = gesturePeakDx,
            hasTriggeredSwipeUp = hasTriggeredSwipeUp, hasTriggeredSwipeDown = hasTriggeredSwipeDown,
            currentText = currentText, hasTriggeredSwipeLeft = hasTriggeredSwipeLeft,
            hasTriggeredSwipeRight = hasTriggeredSwipeRight, dragActivated = dragActivated,
            buttonBounds = buttonBounds, isDragging = isDragging,
            currentOnRelease = currentOnRelease, lastOffset = lastOffset,
        )
    }
}
