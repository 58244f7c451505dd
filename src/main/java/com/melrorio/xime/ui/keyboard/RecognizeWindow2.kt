package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.handwriting.HandwritingStrokeFx.windowGaps
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint

/** Same as [recognizeWindow1]. */
suspend fun recognizeWindow2(
    recognizer: OverlappedHandwritingRecognizer,
    pairs: List<List<Pair<Float, Float>>>,
    window: List<List<StrokePoint>>
): OverlappedHandwritingRecognizer.Result {
    // As in recognizeWindow1, pairs and window must hold the same strokes so gaps align.
    return recognizer.recognize(pairs, windowGaps(window))
}
