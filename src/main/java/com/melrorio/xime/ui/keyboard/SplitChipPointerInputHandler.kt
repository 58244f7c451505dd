package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SplitChipPointerInputHandler(
    private val selectedIndices: SnapshotStateList<Int>,
    private val chipBounds: Map<Int, Rect>,
    private val containerRootPos: MutableState<Offset>,
    private val onDeleteText: (Int) -> Unit,
    private val splitParts: List<String>,
    private val committedText: MutableState<String>,
    private val onSelectChar: (String) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a touch start a gesture even if another handler
            // already consumed the down event.
            val firstDown = awaitFirstDown(requireUnconsumed = false)
            val startIndex = findChipAt(chipBounds, containerRootPos, firstDown.position)
            // Captured before the toggle below, so the whole swipe follows one mode: clearing when
            // the first chip was selected, adding otherwise.
            val wasSelected = startIndex != null && startIndex in selectedIndices
            var isDragging = false

            // Toggle on tap: if the started chip was selected → deselect, else → select
            if (startIndex != null) {
                if (wasSelected) selectedIndices.remove(startIndex)
                else addSelected(selectedIndices, startIndex)
                commitSelection(
                    selectedIndices,
                    onDeleteText,
                    splitParts,
                    committedText, onSelectChar,
                )
            }

            // Continue tracking for swipe-to-toggle range
            do {
                // The Final pass lets other handlers see each move before it is consumed here.
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                val change = event.changes.firstOrNull() ?: break
                if (!change.pressed) break
                change.consume()

                val chipIdx = findChipAt(
                    chipBounds = chipBounds,
                    containerRootPos = containerRootPos,
                    pos = change.position,
                )

                // A swipe that began outside every chip never changes the selection. Chips swiped
                // past stay changed: starting at 2, reaching 5 then returning to 3 leaves 2..5
                // affected.
                if (chipIdx != null && startIndex != null) {
                    isDragging = true
                    val from = minOf(startIndex, chipIdx)
                    val to = maxOf(startIndex, chipIdx)
                    for (i in from..to) {
                        if (wasSelected) selectedIndices.remove(i)
                        else if (i !in selectedIndices) addSelected(selectedIndices, i)
                    }
                    // Commit the swiped range
                    commitSelection(
                        selectedIndices,
                        onDeleteText,
                        splitParts,
                        committedText, onSelectChar,
                    )
                }
            } while (true)
        }
    }
}
