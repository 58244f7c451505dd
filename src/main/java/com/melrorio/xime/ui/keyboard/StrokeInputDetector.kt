/*
 * Runs the stroke handler in a loop inside a pointer-input block. awaitEachGesture starts
 * handleStrokeGesture again for every new touch. All gestures share the same state holders,
 * coroutine scope and recognizer passed in by the caller. This lets strokes, timing and
 * recognition state build up across gestures, not reset with each one.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun PointerInputScope.detectStrokes(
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
    // Between rounds, awaitEachGesture waits until all pointers are up. A gesture that left early
    // on an empty event still finishes before the next down is read.
    awaitEachGesture {
        handleStrokeGesture(
            strokes = strokes,
            lastStrokeEndMs = lastStrokeEndMs,
            currentStrokePoints = currentStrokePoints,
            dragVersion = dragVersion,
            scope = scope,
            recognizeJob = recognizeJob,
            settledCount = settledCount,
            onCandidates = onCandidates,
            recognizer = recognizer,
            fadingPrefix = fadingPrefix,
            gonePrefix = gonePrefix,
        )
    }
}
