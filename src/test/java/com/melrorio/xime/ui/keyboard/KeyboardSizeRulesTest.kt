package com.melrorio.xime.ui.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardSizeRulesTest {
    @Test
    fun resizeBoundsKeepTheHeightInRangeAndThePaddingAtZeroOrMore() {
        assertEquals(150..400, KeyboardResizeBounds.heightBoundsDp(800, false))
        assertEquals(120..240, KeyboardResizeBounds.heightBoundsDp(400, true))
        // A tiny screen still leaves the least height.
        assertEquals(150..150, KeyboardResizeBounds.heightBoundsDp(200, false))
        assertEquals(90, KeyboardResizeBounds.maxHorizontalMarginDp(360))
        val bounds = 150..400
        // The bottom edge pulled down takes from the padding, no more than there is.
        assertEquals(10f, KeyboardResizeBounds.bottomEdgeDragDelta(30f, 200, bounds, 10), 0f)
        // Pushed up, it gives the padding what the height loses, down to the least height.
        assertEquals(-20f, KeyboardResizeBounds.bottomEdgeDragDelta(-20f, 200, bounds, 0), 0f)
        assertEquals(-50f, KeyboardResizeBounds.bottomEdgeDragDelta(-80f, 200, bounds, 0), 0f)
        assertEquals(5f, KeyboardResizeBounds.bottomEdgeDragDelta(30f, 395, bounds, 40), 0f)
    }

    @Test
    fun hostFitCapsByTheHostsRoomButKeepsAFloor() {
        assertEquals(280, KeyboardHostFit.fitContentHeightDp(280, 0, 44))
        assertEquals(256, KeyboardHostFit.fitContentHeightDp(280, 300, 44))
        assertEquals(160, KeyboardHostFit.fitContentHeightDp(250, 300, 40, 100))
        assertEquals(120, KeyboardHostFit.fitContentHeightDp(250, 100, 40))
        assertEquals(90, KeyboardHostFit.fitContentHeightDp(90, 50, 40))
        assertTrue(KeyboardHostFit.isHostConstrained(324, 300))
        assertFalse(KeyboardHostFit.isHostConstrained(300, 300) || KeyboardHostFit.isHostConstrained(500, 0))
    }
}
