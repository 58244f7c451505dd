/*
 * Shows a text's non-blank characters as chips and lets a tap or swipe pick or drop them, sending
 * the picked characters to the input field in the text's order. SplitWordsOverlay creates the
 * parts, the selection list, the committed-text state and a chip-bounds map, and the pointer
 * handler shares all of them. Chip bounds are stored in root coordinates while pointer positions
 * are local to the chip container, so findChipAt adds the container's root offset. Every selection
 * change goes through commitSelection, which deletes what was last sent and sends the new string.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.service.XimeInputMethodService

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
            // requireUnconsumed = false lets the gesture start even when another handler has
            // already consumed the down event.
            val firstDown = awaitFirstDown(requireUnconsumed = false)
            val startIndex = findChipAt(chipBounds, containerRootPos, firstDown.position)
            // The chip's state at the first touch sets the mode for the whole gesture: a gesture
            // that starts on a selected chip only deselects, and any other gesture only selects.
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
                // The Final pass sees each event after the other handlers have seen it. The loop
                // ends when the pointer lifts or an event has no changes.
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                val change = event.changes.firstOrNull() ?: break
                if (!change.pressed) break
                change.consume()

                val chipIdx = findChipAt(
                    chipBounds = chipBounds,
                    containerRootPos = containerRootPos,
                    pos = change.position,
                )

                if (chipIdx != null && startIndex != null) {
                    isDragging = true
                    // The range runs from the start chip to the chip under the pointer, whichever
                    // way the swipe goes. For example, starting on chip 5 and moving onto chip 2
                    // applies to 2..5. Chips passed earlier keep their new state when the pointer
                    // moves back.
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

/** The chip under [pos] (in the chips' container), by the chips' bounds in the root. */
private fun findChipAt(chipBounds: Map<Int, Rect>, containerRootPos: MutableState<Offset>, pos: Offset): Int? =
    chipBounds.entries.firstOrNull { it.value.contains(pos + containerRootPos.value) }?.key

/** Selects [index], keeping the selection in the text's order. */
private fun addSelected(selected: SnapshotStateList<Int>, index: Int) {
    // The insert position is the number of selected indices below index. For example, with [1, 4]
    // selected, adding 3 inserts at position 1, which gives [1, 3, 4].
    if (index !in selected) selected.add(selected.count { it < index }, index)
}

/** Replaces the text committed before with the selected parts. */
private fun commitSelection(
    selected: SnapshotStateList<Int>,
    onDeleteText: (Int) -> Unit,
    splitParts: List<String>,
    committedText: MutableState<String>,
    onSelectChar: (String) -> Unit,
) {
    // committed holds exactly the text sent last time, so its length is how many characters to
    // delete before the cursor. Nothing is deleted on the first commit, while committed is still
    // empty.
    if (committedText.value.isNotEmpty()) onDeleteText(committedText.value.length)
    // The parts are joined in the list's order, which addSelected keeps ascending.
    committedText.value = selected.joinToString("") { splitParts[it] }
    onSelectChar(committedText.value)
}

/**
 * The split-words page: [text]'s characters as chips; a tap picks or drops one, a swipe a run of them, and
 * the picked characters, in the text's order, replace the ones put into the field before.
 */
@Composable
internal fun SplitWordsOverlay(service: XimeInputMethodService, palette: KeyboardPalette, text: String) {
    // Splitting by code point keeps a surrogate pair as one chip. Blank characters are dropped, so
    // chip indexes refer to this filtered list, not to positions in text.
    val parts = remember(text) { text.codePoints().toArray().map { String(Character.toChars(it)) }.filter { it.isNotBlank() } }
    val selected = remember(text) { mutableStateListOf<Int>() }
    val committed = remember(text) { mutableStateOf("") }
    // Layout fills this plain, non-observable map and the gesture code reads it, so updating it
    // triggers no recomposition.
    val chipBounds = remember(text) { mutableMapOf<Int, Rect>() }
    val containerPos = remember { mutableStateOf(Offset.Zero) }
    // The handler is keyed on text, together with the state it captures, and pointerInput is keyed
    // on text and the handler, so a new text restarts gesture handling with fresh state.
    val handler = remember(text) {
        SplitChipPointerInputHandler(
            selected, chipBounds, containerPos, { service.currentInputConnection?.deleteSurroundingText(it, 0) }, parts, committed,
            service::commitText,
        )
    }
    OverlayPage(service, palette, tr(R.string.keyboard_split_word)) {
        FlowRow(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).onGloballyPositioned { containerPos.value = it.positionInRoot() }
                .pointerInput(text, handler).padding(8.dp),
        ) {
            // selected is a snapshot list, so each tap or swipe recomposes the chips with their
            // new colors.
            parts.forEachIndexed { i, part ->
                Text(
                    part, color = if (i in selected) palette.specialKeyTextColor else palette.keyTextColor, fontSize = 20.sp,
                    modifier = Modifier.padding(4.dp).onGloballyPositioned { chipBounds[i] = it.boundsInRoot() }
                        .background(if (i in selected) palette.specialKeyBackgroundColor else palette.keyBackgroundColor, RoundedCornerShape(6.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}
