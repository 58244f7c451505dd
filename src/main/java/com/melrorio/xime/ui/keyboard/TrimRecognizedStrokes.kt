package com.melrorio.xime.ui.keyboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import kotlinx.coroutines.CoroutineScope

/**
 * Trim the earliest recognised segment from the stroke buffer after it has been committed.
 *
 * Only the recognizer's internal state and the stroke-layer settledCount are updated.
 * The stroke buffer itself is not touched here; the settled strokes are handed to
 * [scheduleGone] through the fading prefix.
 */
internal fun trimRecognizedStrokes(
    first: OverlappedHandwritingRecognizer.Segment,
    strokes: SnapshotStateList<List<StrokePoint>>,
    recognizer: OverlappedHandwritingRecognizer,
    settledCount: MutableIntState,
    fadingPrefix: MutableIntState,
    dragVersion: MutableIntState,
    scope: CoroutineScope,
    gonePrefix: MutableIntState
) {
    // Clamped to the buffer size. For example, with 3 settled, strokeCount 4 and 5 strokes,
    // settledCount becomes 5, not 7.
    settledCount.intValue = minOf(settledCount.intValue + first.strokeCount, strokes.size)
    // Extend fading scope to include newly settled strokes
    if (settledCount.intValue > fadingPrefix.intValue) fadingPrefix.intValue = settledCount.intValue
    // Bump version so Canvas redraws with new settledCount
    dragVersion.intValue = dragVersion.intValue + 1
    // Passes the segment's full strokeCount, even when the clamp above settled fewer strokes.
    recognizer.onStrokesTrimmed(first.strokeCount)
    // Schedule the fading prefix to be marked gone
    scheduleGone(scope, gonePrefix, fadingPrefix, dragVersion, fadingPrefix.intValue)
}
