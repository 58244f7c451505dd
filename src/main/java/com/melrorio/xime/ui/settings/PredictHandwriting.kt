package com.melrorio.xime.ui.settings

suspend fun predictHandwriting(
    strokes: androidx.compose.runtime.snapshots.SnapshotStateList<List<com.melrorio.xime.handwriting.StrokePoint>>,
): List<com.melrorio.xime.handwriting.HandwritingCandidate> {
    // Each point becomes an (x, y) pair, keeping stroke order and point order.
    val nativeStrokes = strokes.map { stroke ->
        stroke.map { point -> point.x to point.y }
    }
    return com.melrorio.xime.handwriting.HandwritingEngine
        .predict(nativeStrokes, 3)
}
