/*
 * Records the caret shift expected from the app's own writes and matches observed selection moves
 * against it. noteWrite adds to that shift and stamps the time. consumedBySelfWrite runs on each
 * selection update, draws the shift down, and clears it on timeout or mismatch.
 */
package com.melrorio.xime.service

/**
 * 区分由自身写入引起的光标移动与其它光标移动。
 *
 * - 写入时通过 [noteWrite] 累计预期的光标位移。
 * - 超过 [windowMs] 后预期位移失效。
 * - 光标未移动（old==new）**不计入** consumed。
 */
internal class SelfWriteCaretGuard(
    private val windowMs: Long = 800,
    private val recentWriteMs: Long = 120,
) {
    private var expectedDelta = 0

    private var lastWriteAt = 0L

    fun noteWrite(caretDelta: Int, now: Long) {
        if (caretDelta == 0) return
        expectedDelta += caretDelta
        lastWriteAt = now
    }

    fun consumedBySelfWrite(oldSelStart: Int, newSelStart: Int, now: Long): Boolean {
        if (expectedDelta == 0) return false
        if (now - lastWriteAt > windowMs) {
            expectedDelta = 0
            return false
        }

        // 旧选区无效时无法比较位移：视为自写所致，并清空预期位移。
        if (oldSelStart < 0) {
            expectedDelta = 0
            lastWriteAt = 0L
            return true
        }

        val observedDelta = newSelStart - oldSelStart
        if (observedDelta == 0) return false

        val elapsed = now - lastWriteAt
        val sameDirection =
            (observedDelta > 0) == (expectedDelta > 0)
        // A move in the same direction and no larger than what remains is consumed piecewise. For
        // example, after an expected +5, moves of +2 then +3 both return true and bring it to
        // zero.
        if (sameDirection && kotlin.math.abs(observedDelta) <= kotlin.math.abs(expectedDelta)) {
            expectedDelta -= observedDelta
            if (expectedDelta == 0) lastWriteAt = 0L
            return true
        }

        // 写入后 [recentWriteMs] 内的其它移动仍视为自写所致；超出后视为其它来源，返回 false。
        if (elapsed <= recentWriteMs) {
            expectedDelta = 0
            lastWriteAt = 0L
            return true
        }

        // This mismatch keeps lastWriteAt, but with the shift at zero the next call returns false
        // at once.
        expectedDelta = 0
        return false
    }

    fun reset() {
        expectedDelta = 0
        lastWriteAt = 0L
    }
}
