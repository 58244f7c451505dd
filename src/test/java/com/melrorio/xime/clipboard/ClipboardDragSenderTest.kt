/*
 * Checks how clipboardLongPressDrag splits gestures on a 200 dp box after a one-second hold: a
 * release with little or no movement counts as a long press, while a larger move calls the drag
 * callback instead.
 */
package com.melrorio.xime.clipboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardDragSenderTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun releaseAfterLongPressCallsOnLongPressAndAMoveStartsOneDrag() {
        var longPresses = 0
        var drags = 0
        // Returned by the drag callback, so the test can see how a refused drag is counted.
        var acceptDrag = true
        rule.setContent {
            Box(Modifier.size(200.dp).testTag("item").clipboardLongPressDrag(Unit, true, { longPresses++ }, { drags++; acceptDrag }))
        }
        // Holds for 1000 ms, then makes three moves of move px along x, for a total travel of 0, 6
        // or 180 px.
        fun gesture(move: Float) = rule.onNodeWithTag("item").performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(3) { moveBy(Offset(move, 0f)) }
            up()
        }
        gesture(0f)
        gesture(2f)
        // Travel of 6 px still counts as a long press.
        assertEquals(2 to 0, longPresses to drags)
        gesture(60f)
        acceptDrag = false
        gesture(60f)
        // Each 180 px gesture reaches the drag callback once, whether it accepts or refuses, and
        // neither fires a long press.
        assertEquals(2 to 2, longPresses to drags)
        // A 100 ms press is too short to count as a long press.
        rule.onNodeWithTag("item").performTouchInput { down(center); advanceEventTime(100); up() }
        assertEquals(2, longPresses)
    }
}
