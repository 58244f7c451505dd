/*
 * Turns one touch gesture into at most one handwriting stroke. After the first down, it waits
 * until the pointer passes a 12-pixel slop, then adds each pressed position to currentStrokePoints
 * and bumps dragVersion. On release after a drag, a stroke of two or more points is appended to
 * strokes, lastStrokeEndMs is stamped, and scheduleRecognition gets the shared states. A tap that
 * never passes the slop adds nothing.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.handleStrokeGesture(
    strokes: SnapshotStateList<List<StrokePoint>>,
    lastStrokeEndMs: MutableLongState,
    currentStrokePoints: MutableState<List<StrokePoint>>,
    dragVersion: MutableIntState,
    scope: CoroutineScope,
    recognizeJob: MutableState<Job?>,
    settledCount: MutableIntState,
    onCandidates: ((List<HandwritingCandidate>) -> Unit)?,
    recognizer: OverlappedHandwritingRecognizer,
    fadingPrefix: MutableIntState,
    gonePrefix: MutableIntState,
) {
    val down = awaitFirstDown()
    var isDragging = false
    // Reset on every down, so after a plain tap it stays 0; only a finished drag sets it again.
    lastStrokeEndMs.longValue = 0L

    while (true) {
        val event = awaitPointerEvent()
        // An event with no changes leaves the loop without the release handling below.
        val change = event.changes.firstOrNull() ?: break

        if (change.pressed) {
            // Consumed so other pointer handlers do not act on handwriting moves.
            change.consume()

            if (!isDragging) {
                val dx = change.position.x - down.position.x
                val dy = change.position.y - down.position.y
                // For example, dx = 9 and dy = 9 give about 12.73, which starts a stroke; dx = 8
                // and dy = 8 give about 11.31, which does not.
                val dist = sqrt(dx * dx + dy * dy)
                // Only start a stroke once the pointer has moved past a small touch slop
                if (dist > 12f) {
                    isDragging = true
                    // Seeded with the down point and the point that passed the slop, so the
                    // stroke's start is kept and a quick short stroke has two points.
                    currentStrokePoints.value = listOf(StrokePoint(down.position.x, down.position.y), StrokePoint(change.position.x, change.position.y))
                    dragVersion.intValue = dragVersion.intValue + 1
                }
            } else {
                // The plus operator builds a new list, so the MutableState sees a new value on
                // every move.
                currentStrokePoints.value =
                    currentStrokePoints.value + StrokePoint(change.position.x, change.position.y)
                dragVersion.intValue = dragVersion.intValue + 1
            }
        } else {
            // A release that never passed the slop commits nothing and schedules no recognition.
            if (isDragging) {
                val finalStroke = currentStrokePoints.value
                // A stroke of fewer than two points is dropped.
                if (finalStroke.size >= 2) {
                    strokes.add(finalStroke)
                    currentStrokePoints.value = emptyList()
                }
                currentStrokePoints.value = emptyList()
                // Taken only after a drag, so it marks when the last real stroke ended.
                lastStrokeEndMs.longValue = System.currentTimeMillis()

                // Runs even when this stroke was dropped, as long as earlier strokes remain.
                if (strokes.isNotEmpty()) {
                    scheduleRecognition(
                        strokes = strokes,
                        scope = scope,
                        recognizeJob = recognizeJob,
                        settledCount = settledCount,
                        onCandidates = onCandidates,
                        recognizer = recognizer,
                        fadingPrefix = fadingPrefix,
                        dragVersion = dragVersion,
                        gonePrefix = gonePrefix,
                    )
                }
            }
            // Any release ends the gesture, so each gesture adds at most one stroke.
            break
        }
    }
}
