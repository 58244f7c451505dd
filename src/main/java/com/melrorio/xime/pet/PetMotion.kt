/*
 * Maps a timestamp to body and head frame numbers: taps alternate body frames 2 and 3 for 220ms,
 * and the head blinks to frame 2 every five seconds.
 */
package com.melrorio.xime.pet

/** Pure frame timeline: idle eye blinks + tap punctuation. */
class PetMotion(private val startedAt: Long) {
    private var tappedAt: Long? = null
    private var nextLeft = true
    private var tapFrame = 2

    fun tap(now: Long) {
        tapFrame = if (nextLeft) 2 else 3
        nextLeft = !nextLeft
        tappedAt = now
    }

    fun body(now: Long): Int = if (tappedAt?.let { (now - it) in 0L until 220L } == true) tapFrame else 1

    fun head(now: Long): Int {
        val age = (now - startedAt).coerceAtLeast(0)
        return if (age >= 5000 && age % 5000 < 250) 2 else 1
    }

    fun nextTransition(now: Long): Long {
        val age = (now - startedAt).coerceAtLeast(0)
        // Example: age 10100 is inside a blink, so the next change is now+150; age 7000 gives
        // now+3000.
        val blink = if (age >= 5000 && age % 5000 < 250) now + (250 - age % 5000) else now + (5000 - age % 5000)
        return minOf(blink, tappedAt?.let { it + 220 }?.takeIf { it > now } ?: Long.MAX_VALUE)
    }
}
