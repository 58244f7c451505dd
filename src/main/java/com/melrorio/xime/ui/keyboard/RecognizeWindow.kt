package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.handwriting.HandwritingStrokeTiming.windowGaps
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint

/**
 * Runs [OverlappedHandwritingRecognizer.recognize] on the strokes of the current
 * window, passing the gaps between them.
 */
suspend fun recognizeWindow(
    recognizer: OverlappedHandwritingRecognizer,
    pairs: List<List<Pair<Float, Float>>>,
    window: List<List<StrokePoint>>
): OverlappedHandwritingRecognizer.Result {
    // Gaps come from window, not pairs, so both lists must hold the same strokes in order.
    return recognizer.recognize(pairs, windowGaps(window))
}
