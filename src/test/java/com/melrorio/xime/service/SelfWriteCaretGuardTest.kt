/*
 * Checks SelfWriteCaretGuard's timing rules with explicit "now" values, so no clock takes part. A
 * noted write of some characters lets the following caret updates be taken as the keyboard's own,
 * within limits on distance and time.
 */
package com.melrorio.xime.service

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SelfWriteCaretGuardTest {
    @Test
    fun ownWritesAreConsumedWithinTheWindowOnly() {
        // The window is 800 ms, and the separate recent-write limit is 120 ms.
        val guard = SelfWriteCaretGuard(windowMs = 800, recentWriteMs = 120)
        guard.noteWrite(3, now = 1000)
        // A three-character write covers the moves 5→7 and 7→8, which total three characters; the
        // next move, 8→9, goes past that and is refused.
        assertTrue(guard.consumedBySelfWrite(5, 7, now = 1010))
        assertTrue(guard.consumedBySelfWrite(7, 8, now = 1020))
        assertFalse(guard.consumedBySelfWrite(8, 9, now = 1030))

        guard.noteWrite(2, now = 2000)
        // At 900 ms after the write, past the 800 ms window, even a forward move is refused.
        assertFalse(guard.consumedBySelfWrite(5, 7, now = 2900))

        guard.noteWrite(2, now = 3000)
        // A backward move 50 ms after a write, within 120 ms, still counts as the keyboard's own.
        assertTrue(guard.consumedBySelfWrite(5, 1, now = 3050))
        guard.noteWrite(2, now = 4000)
        // At 500 ms the backward move is refused, and an update that does not move the caret is
        // never consumed.
        assertFalse(guard.consumedBySelfWrite(5, 1, now = 4500))
        assertFalse(guard.consumedBySelfWrite(5, 5, now = 4501))
    }
}
