/*
 * Runs handwriting recognition off the main thread over the strokes from settledCount on, for both
 * the lookup pad and the full keyboard. Each call cancels the job before it, so only the newest
 * set of strokes delivers a result. When recognition finds two or more segments, the strokes of
 * the finished ones join a fading prefix. Then, 450 ms later through scheduleGone, they join a
 * gone prefix, and dragVersion goes up at each change. The full keyboard's version also commits
 * and trims the first segment while more than 25 strokes stay unsettled.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.HandwritingStrokeTiming
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Moves the faded strokes to gone after 450 ms. A target already reached is skipped, and min keeps
 * gonePrefix from passing fadingPrefix as it stands by then. With target 5 and fadingPrefix since
 * lowered to 2, gonePrefix becomes 2.
 */
internal fun scheduleGone(
    scope: CoroutineScope,
    gonePrefix: MutableIntState,
    fadingPrefix: MutableIntState,
    dragVersion: MutableIntState,
    target: Int
) {
    scope.launch {
        delay(450L)
        if (gonePrefix.intValue < target) {
            gonePrefix.intValue = min(target, fadingPrefix.intValue)
            dragVersion.intValue += 1
        }
    }
}

/**
 * The lookup pad's recognition passes on only the last segment's candidates and never moves
 * settledCount itself, so its window keeps starting at the same stroke.
 */
internal fun scheduleRecognition(
    strokes: SnapshotStateList<List<StrokePoint>>,
    scope: CoroutineScope,
    recognizeJob: MutableState<Job?>,
    settledCount: MutableIntState,
    onCandidates: ((List<HandwritingCandidate>) -> Unit)?,
    recognizer: OverlappedHandwritingRecognizer,
    fadingPrefix: MutableIntState,
    dragVersion: MutableIntState,
    gonePrefix: MutableIntState
) {
    // Cancelling before the check means a pad with nothing unsettled also drops any pending
    // result.
    recognizeJob.value?.cancel()
    if (settledCount.intValue >= strokes.size) return
    recognizeJob.value = scope.launch {
        val window = strokes.drop(settledCount.intValue)
        // StrokePoint 转为坐标对
        val traces = window.map { s -> s.map { Pair(it.x, it.y) } }
        // Here the gaps are taken before recognition and serve both the recognizer and the
        // settled-stroke count.
        val gaps = HandwritingStrokeTiming.windowGaps(window)
        val result = withContext(Dispatchers.Default) { recognizeStrokes(recognizer, traces, gaps) }
        if (!isActive) return@launch
        if (result.segments.isNotEmpty()) {
            onCandidates?.invoke(result.segments.last().candidates)
            if (result.segments.size >= 2) {
                val done = HandwritingStrokeTiming.settledStrokesBeforeCurrent(result.segments, gaps)
                if (done > 0) {
                    // max keeps the fading prefix from shrinking. With settledCount 0 and 3
                    // finished strokes, the target is 3. If 4 strokes already fade, the target is
                    // 4, which is not above the prefix, so nothing changes.
                    val target = max(settledCount.intValue + done, fadingPrefix.intValue)
                    if (target > fadingPrefix.intValue) {
                        fadingPrefix.intValue = target
                        dragVersion.intValue += 1
                        scheduleGone(scope, gonePrefix, fadingPrefix, dragVersion, target)
                    }
                }
            }
        }
    }
}

/**
 * Recognition for the full handwriting keyboard: settles the first segment early while more than 25
 * strokes are unsettled, then recognizes the rest and fades the characters finished before the
 * current one.
 */
internal fun scheduleRecognition(
    strokes: SnapshotStateList<List<StrokePoint>>,
    scope: CoroutineScope,
    recognizeJob: MutableState<Job?>,
    settledCount: MutableIntState,
    onSegmentSettled: ((String) -> Unit)?,
    onRecognition: ((List<OverlappedHandwritingRecognizer.Segment>) -> Unit)?,
    recognizer: OverlappedHandwritingRecognizer,
    fadingPrefix: MutableIntState,
    dragVersion: MutableIntState,
    gonePrefix: MutableIntState,
) {
    recognizeJob.value?.cancel()
    if (settledCount.intValue >= strokes.size) return

    recognizeJob.value = scope.launch {
        // 未确定的笔画过多时，先逐段确定首段
        while (strokes.size - settledCount.intValue > 25 && isActive) {
            val windowStrokes = strokes.drop(settledCount.intValue)
            val recogStrokes = windowStrokes.map { stroke ->
                stroke.map { pt -> Pair(pt.x, pt.y) }
            }
            val result = withContext(Dispatchers.Default) {
                recognizeWindow(recognizer, recogStrokes, windowStrokes)
            }
            if (!isActive) return@launch
            // No segment or no top candidate ends the whole job, not just the loop, so the final
            // recognition below doesn't run.
            val first = result.segments.firstOrNull() ?: return@launch
            val char = first.candidates.firstOrNull()?.char ?: return@launch
            // The top candidate is committed before the strokes are trimmed. The loop ends only
            // once settledCount leaves 25 unsettled strokes or fewer, or the job is cancelled.
            onSegmentSettled?.invoke(char)

            // The trim of the shared stroke list and counters runs on the main thread.
            withContext(Dispatchers.Main) {
                trimRecognizedStrokes(first, strokes, recognizer, settledCount, fadingPrefix, dragVersion, scope, gonePrefix)
            }
        }
        // Trimming may leave no stroke to recognize.
        if (settledCount.intValue >= strokes.size || !isActive) return@launch

        val windowStrokes = strokes.drop(settledCount.intValue)
        val recogStrokes = windowStrokes.map { stroke ->
            stroke.map { pt -> Pair(pt.x, pt.y) }
        }
        val result = withContext(Dispatchers.Default) {
            recognizeWindow(recognizer, recogStrokes, windowStrokes)
        }
        if (!isActive) return@launch

        if (result.segments.isNotEmpty()) {
            onRecognition?.invoke(result.segments)
            // 多段时，将当前段之前已完成的笔画淡隐
            if (result.segments.size >= 2) {
                // Unlike the lookup version, the gaps are taken only here, after recognition, and
                // only for the settled count.
                val gaps = HandwritingStrokeTiming.windowGaps(windowStrokes)
                val doneStrokes = HandwritingStrokeTiming.settledStrokesBeforeCurrent(result.segments, gaps)
                if (doneStrokes > 0) {
                    // coerceAtLeast keeps the fading prefix from going backwards, as in the lookup
                    // version.
                    val target = (settledCount.intValue + doneStrokes).coerceAtLeast(fadingPrefix.intValue)
                    if (target > fadingPrefix.intValue) {
                        fadingPrefix.intValue = target
                        dragVersion.intValue++
                        scheduleGone(scope, gonePrefix, fadingPrefix, dragVersion, target)
                    }
                }
            }
        }
    }
}

/**
 * Stamps the stroke's end in milliseconds since the epoch.
 */
internal fun onStrokeEnd(lastStrokeEndMs: MutableLongState) {
    // Changing this value is what restarts the keyboard's pause-and-clear effect.
    lastStrokeEndMs.longValue = System.currentTimeMillis()
}
