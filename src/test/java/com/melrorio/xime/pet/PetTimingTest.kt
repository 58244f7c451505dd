/*
 * Checks PetMotion's head and body frames over time and PetEmotes' burst rules. Both are driven
 * with explicit millisecond timestamps, and the emotes use a Random whose rolls the test sets.
 */
package com.melrorio.xime.pet

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random.Random reads android.os.Build on first use, which fails on the plain JVM
// and then breaks the Robolectric tests that run after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
class PetTimingTest {
    @Test
    fun blinksEveryFiveSecondsAndTapsAlternateFrames() {
        val motion = PetMotion(1000)
        // Head frame 2 shows from 6000 to 6250 ms and again at 11100. Frame 1 shows otherwise.
        assertEquals(listOf(1, 2, 2, 1), listOf(1000L, 6000, 11100, 6250).map { motion.head(it) })
        // nextTransition gives the next time the frame changes: the blink's start, then its end.
        assertEquals(6000L, motion.nextTransition(2000))
        assertEquals(6250L, motion.nextTransition(6100))
        motion.tap(3000)
        // A tap shows body frame 2 until 3220 ms, then frame 1 again.
        assertEquals(listOf(2, 2, 1), listOf(3000L, 3219, 3220).map { motion.body(it) })
        // During the tap, the next change is its end at 3220.
        assertEquals(3220L, motion.nextTransition(3100))
        motion.tap(4000)
        // A second tap shows frame 3 instead.
        assertEquals(3, motion.body(4100))
    }

    @Test
    fun typingPokesOneTimeInEightWithACooldownAndBurstsLive900ms() {
        var roll = 0
        // nextInt(8) returns roll, so the test decides each typing chance. nextInt(from, until)
        // returns its highest value.
        val random = object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextInt(until: Int) = if (until == 8) roll else 0
            override fun nextInt(from: Int, until: Int) = until - 1
        }
        val emotes = PetEmotes(3, random)
        // A roll of 1 starts nothing, and a roll of 0 starts a burst of two.
        roll = 1; emotes.typing(0)
        assertEquals(0, emotes.active(0).size)
        roll = 0; emotes.typing(0)
        assertEquals(2, emotes.active(0).size)
        // Typing again at 500 ms adds nothing while the first burst is still shown.
        emotes.typing(500)
        assertEquals(2, emotes.active(500).size)
        // The burst from 0 ms lives 900 ms, so the two shown at 2000 come from a new burst.
        emotes.typing(2000)
        assertEquals(2, emotes.active(2000).size)
        repeat(10) { emotes.poke(2100) }
        // The pokes at 2100 are all still shown at 2999 and all gone at 3000, 900 ms later.
        assertEquals(12, emotes.active(2999).size)
        assertEquals(0, emotes.active(3000).size)
        // Built with 0, a poke shows nothing.
        PetEmotes(0, random).also { it.poke(0); assertEquals(0, it.active(0).size) }
    }
}
