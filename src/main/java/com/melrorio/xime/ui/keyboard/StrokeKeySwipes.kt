package com.melrorio.xime.ui.keyboard

/**
 * 笔画键的滑动手势配置。
 */
internal data class StrokeKeySwipes(
    val onSwipeUp: (() -> Unit)? = null,
    val onSwipeDown: (() -> Unit)? = null,
    val swipeUpText: String? = null,
    val swipeDownText: String? = null,
    val swipeUpKeyLabel: String? = null,
    val swipeDownKeyLabel: String? = null,
)
