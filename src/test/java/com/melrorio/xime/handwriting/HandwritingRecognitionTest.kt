/*
 * Installs the OchwproStandIn model in the app's ochwpro model directory and checks two things.
 * HandwritingEngine ranks the written character first. OverlappedHandwritingRecognizer splits
 * strokes written over one spot into characters at long pauses, and it keeps those segments after
 * its leading strokes are trimmed.
 */
package com.melrorio.xime.handwriting

import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.stubs.handwriting.OchwproStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Strokes of the stand-in's character [c], scaled into a box at ([x], [y]) of side [size], a little skewed. */
fun written(c: String, x: Float = 40f, y: Float = 30f, size: Float = 200f) =
    OchwproStandIn.CHARS.getValue(c).map { s -> s.map { (u, v) -> x + (u + 0.05f * v) * size to y + v * size } }

/** Installs the stand-in model where the app keeps "ochwpro" and loads it. */
fun installStandInModel() {
    val ctx = RuntimeEnvironment.getApplication()
    OchwproStandIn.install(ModelStorage.getModelDir(ctx, "ochwpro"))
    // Initialization must succeed before predict is called.
    assertTrue(HandwritingEngine.initialize(ctx))
}

@RunWith(RobolectricTestRunner::class)
class HandwritingRecognitionTest {
    @Test
    fun engineReadsCandidatesFromTheStrokes() {
        installStandInModel()
        assertEquals("十", HandwritingEngine.predict(written("十"), 3).first().char)
        // A smaller box in another place on the canvas is still read as 口.
        val mouth = HandwritingEngine.predict(written("口", 300f, 10f, 90f), 3)
        assertEquals("口", mouth.first().char)
        // Candidates come sorted by score, best first.
        assertTrue(mouth[0].score > mouth[1].score)
    }

    @Test
    fun overlappedWritingIsSplitAtPausesAndTrimmedWindowsKeepTheirSegments() {
        installStandInModel()
        val strokes = written("十") + written("口")
        val recognizer = OverlappedHandwritingRecognizer()
        // One gap per stroke: the 700 ms gap before the third stroke splits the two strokes of 十
        // from the three of 口.
        val gaps = listOf(0L, 100L, 700L, 120L, 90L)
        val result = recognizer.recognize(strokes, gaps)
        assertEquals(listOf("十" to 2, "口" to 3), result.segments.map { it.candidates.first().char to it.strokeCount })
        // Only the two strokes of the first character count as settled before the current one.
        assertEquals(2, HandwritingStrokeTiming.settledStrokesBeforeCurrent(result.segments, gaps))
        // Without a pause the same strokes stay one character.
        assertEquals(listOf(5), recognizer.recognize(strokes, List(5) { 100L }).segments.map { it.strokeCount })

        recognizer.recognize(strokes, gaps)
        // Tells the recognizer that its first two strokes were removed, so the next call with the
        // rest still yields 口 as one three-stroke segment.
        recognizer.onStrokesTrimmed(2)
        val rest = recognizer.recognize(strokes.drop(2), gaps.drop(2))
        assertEquals(listOf("口" to 3), rest.segments.map { it.candidates.first().char to it.strokeCount })
    }
}
