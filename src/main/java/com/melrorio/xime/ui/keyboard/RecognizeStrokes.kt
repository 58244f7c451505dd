/*
 * Passes the stroke paths and gap delays straight to the recognizer and returns its result
 * unchanged.
 */
package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer

internal suspend fun recognizeStrokes(
    recognizer: OverlappedHandwritingRecognizer,
    paths: List<List<Pair<Float, Float>>>,
    gapDelaysMs: List<Long>,
): OverlappedHandwritingRecognizer.Result {
    return recognizer.recognize(paths, gapDelaysMs)
}
