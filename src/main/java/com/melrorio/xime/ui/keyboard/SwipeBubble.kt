/*
 * Carries a key's touch feedback to a bubble drawn over the keyboard. Keys report a SwipeState and
 * their root bounds through processSwipeState into a SwipeBubbleController, whose snapshot-backed
 * fields recompose whatever reads them. rememberSwipeBubbleDrawData bundles that state with
 * colours, widths and a text measurer. SwipeBubbleCanvas then draws it across its parent box as a
 * row of key-sized cells one key height above the key.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** What the keyboard's bubble shows: the swipe state a key reported last, and where that key is on the keyboard. */
class SwipeBubbleController {
    /**
     * Private setters make update the only writer, so state and bounds change together.
     */
    var state by mutableStateOf(SwipeState())
        private set
    var keyBounds by mutableStateOf(Rect.Zero)
        private set

    fun update(state: SwipeState, keyBounds: Rect) {
        this.state = state
        this.keyBounds = keyBounds
    }
}

@Composable
fun rememberSwipeBubbleController(): SwipeBubbleController = remember { SwipeBubbleController() }

/** Hands a key's swipe state to the bubble, its bounds moved from the root's coordinates into the keyboard's. */
fun processSwipeState(swipeBubble: SwipeBubbleController, keyboardBounds: MutableState<Rect>, state: SwipeState, bounds: Rect) {
    // For example, a key at root (100, 900) on a keyboard whose top-left is (0, 700) ends up at
    // (100, 200).
    swipeBubble.update(state, bounds.translate(-keyboardBounds.value.topLeft))
}

/**
 * The bubble above a key: the long press's alternatives with the selected one marked, or the swipe
 * text past its threshold, or the pressed key's text. Its row is kept within [keyboardWidth].
 */
class BubbleDrawData(
    val state: SwipeState,
    val keyBounds: Rect,
    val backgroundColor: Color,
    val textColor: Color,
    val activeColor: Color,
    val keyWidth: Float,
    val keyboardWidth: Float,
    val textMeasurer: TextMeasurer,
) {
    /**
     * A long press wins over a swipe, and a swipe over a press. A missing swipe or press text
     * yields an empty list, which hides the bubble.
     */
    val items: List<String> = when {
        state.isLongPressShowing -> state.longPressItems
        state.isSwiping -> listOfNotNull(state.swipeText)
        state.isPressed -> listOfNotNull(state.pressText)
        else -> emptyList()
    }
    val isVisible: Boolean get() = items.isNotEmpty()
}

@Composable
fun rememberSwipeBubbleDrawData(
    state: SwipeState,
    keyBounds: Rect,
    bubbleBackgroundColor: Color,
    bubbleTextColor: Color,
    activeHintTextColor: Color,
    keyWidth: Float,
    keyboardWidth: Float,
): BubbleDrawData {
    val measurer = rememberTextMeasurer()
    // Keyed on every input except the measurer, which rememberTextMeasurer already remembers.
    return remember(state, keyBounds, bubbleBackgroundColor, bubbleTextColor, activeHintTextColor, keyWidth, keyboardWidth) {
        BubbleDrawData(state, keyBounds, bubbleBackgroundColor, bubbleTextColor, activeHintTextColor, keyWidth, keyboardWidth, measurer)
    }
}

@Composable
fun BoxScope.SwipeBubbleCanvas(drawData: BubbleDrawData) {
    Canvas(Modifier.matchParentSize()) { drawSwipeBubble(drawData) }
}

fun DrawScope.drawSwipeBubble(data: BubbleDrawData) {
    val items = data.items
    if (items.isEmpty()) return
    // A key width of zero or less falls back to the reporting key's own width.
    val w = data.keyWidth.takeIf { it > 0f } ?: data.keyBounds.width
    val h = data.keyBounds.height
    // Keeps the row inside the keyboard. With width 1000, cells of 100 and three items, the left
    // edge may be at most 700, so a key at 850 gets its bubble at 700. A row wider than the
    // keyboard is pinned at 0.
    val left = data.keyBounds.left.coerceIn(0f, (data.keyboardWidth - w * items.size).coerceAtLeast(0f))
    val top = data.keyBounds.top - h
    val corner = CornerRadius(8.dp.toPx())
    drawRoundRect(data.backgroundColor, Offset(left, top), Size(w * items.size, h), corner)
    items.forEachIndexed { i, text ->
        if (data.state.isLongPressShowing && i == data.state.selectedIndex) {
            // Only long-press rows mark a cell, tinting the selected one with the active colour at
            // a quarter alpha.
            drawRoundRect(data.activeColor.copy(alpha = 0.25f), Offset(left + i * w, top), Size(w, h), corner)
        }
        val layout = data.textMeasurer.measure(text, TextStyle(color = data.textColor, fontSize = 22.sp), maxLines = 1)
        // Centres the measured single-line text within its own cell.
        drawText(layout, topLeft = Offset(left + i * w + (w - layout.size.width) / 2, top + (h - layout.size.height) / 2))
    }
}
