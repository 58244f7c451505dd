/*
 * Captures one drawn stroke inside a pointer-input scope. The first press starts a point list, and
 * each later event adds its historical and current positions. Lifting the pointer commits a copy
 * to strokes and clears currentStroke, which mirrors the stroke in progress for drawing.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.melrorio.xime.handwriting.StrokePoint

internal suspend fun AwaitPointerEventScope.awaitStrokeGesture(
    strokes: SnapshotStateList<List<StrokePoint>>,
    currentStroke: MutableState<List<StrokePoint>>
) {
    val down = awaitFirstDown()
    down.consume()

    val points = mutableListOf(
        StrokePoint(down.position.x, down.position.y)
    )
    currentStroke.value = points.toList()

    // Collect points until the pointer is lifted.
    while (true) {
        val event = awaitPointerEvent()
        // A missing change or a released pointer ends the loop, and the points gathered so far are
        // still committed below.
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        change.consume()
        // Historical samples are added before the current position, so moves batched into one
        // event keep their order.
        for (h in change.historical) {
            points.add(
                StrokePoint(
                    h.position.x,
                    h.position.y
                )
            )
        }
        points.add(
            StrokePoint(
                change.position.x,
                change.position.y
            )
        )
        currentStroke.value = points.toList()
    }

    strokes.add(points.toList())
    currentStroke.value = emptyList()
}
