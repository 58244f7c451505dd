package com.melrorio.xime.settings

import com.melrorio.xime.ui.keyboard.KeyAction
import kotlinx.serialization.Serializable

/**
 * What one key does: its width in key units, its tap, its four swipes and the alternatives its long
 * press offers. Unset parts keep the key's own behaviour.
 */
@Serializable
data class KeyboardGestureConfig(
    val width: Float? = null,
    val tap: KeyAction? = null,
    val swipeUp: KeyAction? = null,
    val swipeDown: KeyAction? = null,
    val swipeLeft: KeyAction? = null,
    val swipeRight: KeyAction? = null,
    val longPress: List<String>? = null,
) {
    /** The swipe for a direction as the gestures name it: "up", "down", "left" or "right". */
    fun swipe(direction: String): KeyAction? =
        when (direction) {
            "up" -> swipeUp
            "down" -> swipeDown
            "left" -> swipeLeft
            "right" -> swipeRight
            else -> null
        }
}
