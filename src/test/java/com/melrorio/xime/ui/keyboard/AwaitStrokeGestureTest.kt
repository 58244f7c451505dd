/*
 * Exercises handwriting input below the full keyboard. `awaitStrokeGesture` is run in a bare
 * pointer handler, `scheduleRecognition` is called directly, and HandwritingLookupKeyboard is
 * composed on its own. The fields are state objects passed into these functions and read back by
 * the assertions: the strokes, counters of settled, fading and gone strokes, a drag counter, and
 * the recognition Job that a test can join.
 */
package com.melrorio.xime.ui.keyboard

import android.os.Looper
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import com.melrorio.xime.handwriting.installStandInModel
import com.melrorio.xime.handwriting.written
import com.melrorio.xime.viewmodel.KeyboardUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AwaitStrokeGestureTest {
    @get:Rule
    val rule = createComposeRule()

    private val strokes = mutableStateListOf<List<StrokePoint>>()
    private val settled = mutableIntStateOf(0)
    private val fading = mutableIntStateOf(0)
    private val gone = mutableIntStateOf(0)
    private val dragVersion = mutableIntStateOf(0)
    /**
     * Holds the recognition job started by `scheduleRecognition`, so the last test can `join` it.
     */
    private val job = mutableStateOf<Job?>(null)

    @Test
    fun tapsPressKeysDragsWriteAndDeleteUndoesUnsettledStrokes() {
        val keys = mutableListOf<String>()
        var undone = 0
        // 260 x 300 px (mdpi): right column from x = 204 in rows of 48 px above the 60 px bar; bottom slots of 50 px units.
        rule.setContent {
            val scope = rememberCoroutineScope()
            // Keyed on Unit, so the gesture loop is installed once and `awaitEachGesture` handles
            // every touch in turn.
            Box(Modifier.size(260.dp, 300.dp).testTag("pad").pointerInput(Unit) {
                awaitEachGesture {
                    awaitStrokeGesture(
                        56f, 60f, strokes, null, OverlappedHandwritingRecognizer(), { undone++ }, { keys += it },
                        mutableIntStateOf(-1), mutableLongStateOf(0L), mutableStateOf(emptyList()), dragVersion, scope,
                        job, settled, null, null, fading, gone,
                    )
                }
            })
        }
        val pad = rule.onNodeWithTag("pad")
        // Per the assertion below, a tap at (230, 100) in the right column gives "？" and a tap at
        // (130, 280) in the bottom bar gives "space". Under mdpi, px and dp are equal.
        pad.performTouchInput { click(Offset(230f, 100f)) }
        pad.performTouchInput { click(Offset(130f, 280f)) }
        // Under 12 px of movement is still a tap; with nothing written, delete reaches the key handler.
        pad.performTouchInput { down(Offset(230f, 210f)); moveBy(Offset(8f, 0f)); up() }
        assertEquals(listOf("？", "space", "delete"), keys)

        // A drag writes a stroke even where it starts on a key.
        pad.performTouchInput { down(Offset(230f, 20f)); moveBy(Offset(-100f, 20f)); moveBy(Offset(-60f, 0f)); up() }
        rule.waitForIdle()
        assertEquals(1, strokes.size)
        assertEquals(Offset(230f, 20f), strokes[0].first().let { Offset(it.x, it.y) })

        // Delete with an unsettled stroke clears the strokes and calls the undo callback once. It
        // does not reach the key handler, so keys stays at 3.
        pad.performTouchInput { click(Offset(230f, 210f)) }
        assertEquals(0, strokes.size)
        assertEquals(1, undone)
        assertEquals(3, keys.size)

        // A quick stroke, lifted right after the move that passes 12 px, is kept.
        pad.performTouchInput { down(Offset(100f, 100f)); moveBy(Offset(20f, 0f)); up() }
        assertEquals(1, strokes.size)
    }

    @Test
    fun theLookupPadKeepsQuickStrokesAndHandsCandidatesToTheCallbackItWasLastGiven() {
        installStandInModel()
        val got = mutableListOf<String>()
        // The composable gets this state's value. Replacing it after composition checks that the
        // current lambda is the one called.
        var onCandidates by mutableStateOf<(List<HandwritingCandidate>) -> Unit>({ got += "old" })
        rule.setContent {
            HandwritingLookupKeyboard(
                Color.Black, Color.Gray, Color.Black, Color.White, false, 0.dp, 0.dp, KeyboardUiState(), {}, null,
                onCandidates, {}, 0, Modifier.size(300.dp).testTag("pad"),
            )
        }
        // A tap writes nothing; it starts the pad's pointer handling.
        rule.onNodeWithTag("pad").performTouchInput { click(Offset(150f, 100f)) }
        onCandidates = { got += it.first().char }
        rule.waitForIdle()
        // Each stroke is one move from its start to its end.
        for (s in written("十", 20f, 20f, 180f)) rule.onNodeWithTag("pad").performTouchInput {
            down(Offset(s.first().first, s.first().second)); moveTo(Offset(s.last().first, s.last().second)); up()
        }
        // `runCatching` swallows the timeout, so a miss fails on the clearer assertEquals below.
        runCatching { rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); got.lastOrNull() == "十" } }
        assertEquals("十", got.lastOrNull())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun moreThan25UnsettledStrokesSettleTheFirstCharacterEarly() = runBlocking {
        installStandInModel()
        // Main-dispatched work then runs at once on the calling thread. `resetMain` undoes this
        // after the join.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Nine 三 written over each other: 200 ms between strokes, 1.6 s between characters.
        repeat(9) { c ->
            written("三").forEachIndexed { i, s ->
                val t = c * 2000L + i * 200L
                strokes += s.mapIndexed { k, (x, y) -> StrokePoint(x, y, t + k) }
            }
        }
        val settledChars = mutableListOf<String>()
        var segments = emptyList<OverlappedHandwritingRecognizer.Segment>()
        scheduleRecognition(
            strokes, CoroutineScope(Dispatchers.Default), job, settled, { settledChars += it }, { segments = it },
            OverlappedHandwritingRecognizer(), fading, dragVersion, gone,
        )
        // Waits for the recognition started above before reading its results.
        job.value!!.join()
        Dispatchers.resetMain()
        assertEquals(listOf("三"), settledChars)
        // The one settled character took its 3 strokes. The other 24 strokes form the 8 segments,
        // and all 24 are counted as fading.
        assertEquals(3, settled.intValue)
        assertEquals(List(8) { "三" }, segments.map { it.candidates.first().char })
        // The finished characters before the one being written fade.
        assertEquals(24, fading.intValue)
    }
}
