package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Unified one-finger gesture handler.
 *
 * Determines the button from the initial touch position:
 *  - Right quick symbols (5 cells in the right area): ， 。 ？ ！ delete
 *  - Bottom buttons in 5 slots: symbol / number / space / ime_switch / enter
 *  - Any gesture that moves beyond the threshold draws a handwriting stroke instead.
 *
 * On drag: records the stroke and schedules recognition on touch-up.
 * On delete while unsettled strokes exist: removes the last stroke instead of calling [onKeyPress].
 * On all other buttons: fires [onButtonFeedback] then [onKeyPress] with the resolved action string.
 *
 * [sheetWPx] is the width of the right symbol area, [barHPx] the height of the bottom bar.
 */
internal suspend fun AwaitPointerEventScope.awaitStrokeGesture(
    sheetWPx: Float,
    barHPx: Float,
    strokes: SnapshotStateList<List<StrokePoint>>,
    onButtonFeedback: ((String) -> Unit)?,
    recognizer: OverlappedHandwritingRecognizer,
    onUndoActive: (() -> Unit)?,
    onKeyPress: (String) -> Unit,
    pressedButton: MutableIntState,
    lastStrokeEndMs: MutableLongState,
    currentStrokePoints: MutableState<List<StrokePoint>>,
    dragVersion: MutableIntState,
    scope: CoroutineScope,
    recognizeJob: MutableState<Job?>,
    settledCount: MutableIntState,
    onSegmentSettled: ((String) -> Unit)?,
    onRecognition: ((List<OverlappedHandwritingRecognizer.Segment>) -> Unit)?,
    fadingPrefix: MutableIntState,
    gonePrefix: MutableIntState
) {
    val down = awaitFirstDown()
    val sx = down.position.x
    val sy = down.position.y
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    var dragged = false

    // Determine action from touch position
    val rightAreaX = w - sheetWPx
    val rightSymRow = when {
        sx >= rightAreaX && sy < h - barHPx -> {
            // Splits the area above the bar into five equal rows. For example, with h = 300 and
            // barHPx = 60, cellH = 48, so sy = 100 maps to row 2 ("？"). coerceIn keeps a touch on
            // the bottom edge in row 4.
            val cellH = (h - barHPx) / 5f
            (sy / cellH).toInt().coerceIn(0, 4)
        }
        else -> -1
    }
    val bottomBtn = if (sy >= h - barHPx) {
        // Slot widths in units of w / 5.2: 1 (symbol) / 0.7 (number) / 1.8 (space) / 0.7 (ime) / 1 (enter)
        val s = w / 5.2f
        // With w = 520, s = 100, so the slots are symbol below 100, number below 170, space below
        // 350, ime_switch below 420, and enter for the rest.
        when {
            sx < s -> 0                     // symbol
            sx < s * 1.7f -> 1              // number
            sx < s * 3.5f -> 2              // space
            sx < s * 4.2f -> 3              // ime_switch
            else -> 4                        // enter
        }
    } else -1

    val isFigure = rightSymRow >= 0
    val figureAction = if (isFigure) {
        listOf("，", "。", "？", "！", "delete")[rightSymRow]
    } else ""

    // Action resolved from the initial touch
    val action = when {
        isFigure -> figureAction
        bottomBtn >= 0 -> listOf("symbol", "number", "space", "ime_switch", "enter")[bottomBtn]
        else -> ""
    }
    // Both figure and bottom-right buttons: show highlight during press
    pressedButton.intValue = when {
        isFigure -> rightSymRow
        // Bottom slots are offset by 5, so 0..4 are right-side rows, 5..9 are bottom slots, and -1
        // means nothing is pressed.
        bottomBtn >= 0 -> bottomBtn + 5
        else -> -1
    }

    // Track the pointer until release; a drag draws a stroke
    while (true) {
        val event = awaitPointerEvent()
        val ch = event.changes.firstOrNull() ?: break

        if (!ch.pressed) {
            // Release
            if (dragged) {
                // Finalize in-progress stroke on touch-up
                // Commit to strokes so recognizer sees it in this batch
                val finalStroke = currentStrokePoints.value
                // A stroke of fewer than two points is dropped rather than committed.
                if (finalStroke.size >= 2) {
                    strokes.add(finalStroke)
                    currentStrokePoints.value = emptyList()
                }
                currentStrokePoints.value = emptyList()
                onStrokeEnd(lastStrokeEndMs)
                if (strokes.isNotEmpty()) {
                    scheduleRecognition(
                        strokes, scope, recognizeJob, settledCount,
                        onSegmentSettled, onRecognition, recognizer, fadingPrefix, dragVersion, gonePrefix
                    )
                }
            } else {
                when {
                    isFigure -> {
                        // Strokes past settledCount have not been committed yet, so delete undoes
                        // one of them instead of reaching onKeyPress.
                        if (action == "delete" && settledCount.intValue < strokes.size) {
                            // Unsettled strokes exist: undo the last stroke instead of deleting text
                            onButtonFeedback?.invoke("delete")
                            strokes.removeAt(strokes.size - 1)
                            dragVersion.intValue++
                            if (settledCount.intValue >= strokes.size) {
                                recognizer.reset()
                                onUndoActive?.invoke()
                            } else {
                                scheduleRecognition(
                                    strokes, scope, recognizeJob, settledCount,
                                    onSegmentSettled, onRecognition, recognizer, fadingPrefix, dragVersion, gonePrefix
                                )
                            }
                        } else {
                            // Figure buttons: call onButtonFeedback first, THEN onKeyPress.
                            onButtonFeedback?.invoke(action)
                            onKeyPress(action)
                        }
                    }
                    bottomBtn >= 0 -> {
                        val names = listOf("symbol", "number", "space", "ime_switch", "enter")
                        onButtonFeedback?.invoke(names[bottomBtn])
                        onKeyPress(names[bottomBtn])
                    }
                }
            }
            // The highlight clears on every release, whether the gesture was a tap or a stroke.
            pressedButton.intValue = -1
            break
        }

        // Drag handling
        ch.consume()
        if (!dragged) {
            val dist = (ch.position - down.position).getDistance()
            // Movement under 12 px still counts as a tap, so the release fires the button resolved
            // at touch-down.
            if (dist > 12f) {
                // Reset last stroke end time
                lastStrokeEndMs.longValue = 0L
                dragged = true;
                pressedButton.intValue = -1
                // The stroke starts at the touch-down point and takes the point that crossed the
                // threshold, so the first 12 px of the path are kept and a quick short stroke has
                // two points. The button highlight is cancelled because this is now a stroke.
                currentStrokePoints.value = listOf(StrokePoint(sx, sy), StrokePoint(ch.position.x, ch.position.y)); dragVersion.intValue++
            }
        } else {
            // Append to the in-progress stroke; will be committed on touch-up
            val newPoint = StrokePoint(ch.position.x, ch.position.y)
            // Assigns a new list on every move so the state write is observed, and dragVersion
            // forces a redraw.
            currentStrokePoints.value = currentStrokePoints.value + newPoint
            dragVersion.intValue++
        }
    }
}
