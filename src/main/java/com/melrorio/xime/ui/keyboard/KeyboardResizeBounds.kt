package com.melrorio.xime.ui.keyboard

/** The keyboard's size chosen in the resize overlay, in dp: the key area's height, the padding under it, the side margins. */
data class KeyboardSize(
    val heightDp: Int = PAGE_HEIGHT.value.toInt(),
    val bottomPaddingDp: Int = 0,
    val marginStartDp: Int = 0,
    val marginEndDp: Int = 0,
)

/** How far the resize overlay's handles may go. */
object KeyboardResizeBounds {
    /** The key area's height: at most half the screen's height upright, 60% of it lying down. */
    fun heightBoundsDp(screenHeightDp: Int, isLandscape: Boolean): IntRange {
        val min = if (isLandscape) 120 else 150
        return min..(screenHeightDp * (if (isLandscape) 0.6f else 0.5f)).toInt().coerceAtLeast(min)
    }

    /** Each side margin leaves the keys at least half the screen's width. */
    fun maxHorizontalMarginDp(screenWidthDp: Int): Int = screenWidthDp / 4

    /**
     * The bottom edge dragged by [dyDp]: what the height gains and the bottom padding loses, so the top stays put;
     * the height stays within [heightBounds] and the padding doesn't go below 0.
     */
    fun bottomEdgeDragDelta(dyDp: Float, heightDp: Int, heightBounds: IntRange, bottomPaddingDp: Int): Float {
        val lower = (heightBounds.first - heightDp).toFloat()
        return dyDp.coerceIn(lower, minOf(heightBounds.last - heightDp, bottomPaddingDp).toFloat().coerceAtLeast(lower))
    }
}
