/*
 * Converts each stroke's points into x-to-y pairs, keeping both stroke order and point order. The
 * engine's prediction for those pairs, with 3 as its second argument, is returned as is.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.HandwritingEngine
import com.melrorio.xime.handwriting.StrokePoint

suspend fun predictHandwriting(
    strokes: SnapshotStateList<List<StrokePoint>>,
): List<HandwritingCandidate> {
    val nativeStrokes = strokes.map { stroke ->
        stroke.map { point -> point.x to point.y }
    }
    return HandwritingEngine
        .predict(nativeStrokes, 3)
}
