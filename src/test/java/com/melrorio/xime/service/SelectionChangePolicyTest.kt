/*
 * Pure unit tests of two selection helpers with fixed numbers. One decides whether a caret move
 * breaks the composition; the other computes where the caret goes after the composing region is
 * removed from the input box.
 */
package com.melrorio.xime.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SelectionChangePolicyTest {
    @Test
    fun compositionBreaksOnlyWhenTheCaretLeavesTheComposingRegion() {
        // With composing region 3..6, a caret staying at 5 or landing at 6 keeps the composition,
        // so the region's end counts as inside, while 7 breaks it. A new position of -1 keeps it.
        // With no region (-1, -1), any move, here from 5 to 4, breaks it.
        assertFalse(shouldBreakCompositionOnSelectionChange(5, 5, 5, 5, 3, 6))
        assertFalse(shouldBreakCompositionOnSelectionChange(5, 5, -1, -1, 3, 6))
        assertTrue(shouldBreakCompositionOnSelectionChange(5, 5, 4, 4, -1, -1))
        assertFalse(shouldBreakCompositionOnSelectionChange(5, 5, 6, 6, 3, 6))
        assertTrue(shouldBreakCompositionOnSelectionChange(5, 5, 7, 7, 3, 6))
    }

    @Test
    fun caretIsRestoredOutsideTheRemovedRegion() {
        // Removing 3..6 moves a caret at 8 left by three to 5 and keeps one at the start 3. The
        // result is null when the caret lies inside the region, when the selection 2..8 spans it,
        // or when the region is empty.
        assertEquals(5, restoreCaretAfterInputBoxComposingRemoval(8, 8, 3, 6))
        assertEquals(3, restoreCaretAfterInputBoxComposingRemoval(3, 3, 3, 6))
        assertNull(restoreCaretAfterInputBoxComposingRemoval(4, 4, 3, 6))
        assertNull(restoreCaretAfterInputBoxComposingRemoval(2, 8, 3, 6))
        assertNull(restoreCaretAfterInputBoxComposingRemoval(8, 8, 3, 3))
    }
}
