package com.melrorio.xime.ui.keyboard

/**
 * What a key shows above itself while touched: the swipe text past a swipe threshold ([isSwipeDown]
 * for the downward one), the press preview, or the long-press alternatives with [selectedIndex]
 * under the finger. The default state shows nothing.
 */
data class SwipeState(
    val isSwiping: Boolean = false,
    val swipeText: String? = null,
    val isSwipeDown: Boolean = false,
    val swipeHints: List<String>? = null,
    val isPressed: Boolean = false,
    val pressText: String? = null,
    val isSpaceKey: Boolean = false,
    val isLongPressShowing: Boolean = false,
    val longPressItems: List<String> = emptyList(),
    val selectedIndex: Int = 0,
    val longPressDrawableIds: List<Int>? = null,
)
