package com.melrorio.xime.handwriting

/** Timing rules shared by the handwriting pads: the gaps between strokes and when writing has paused. */
object HandwritingStrokeTiming {
    /** A pause at least this long between two strokes most likely ends a character. */
    const val SPLIT_GAP_MS = 350L

    /** The pause before each stroke of [window] (0 for the first), from the points' times. */
    fun windowGaps(window: List<List<StrokePoint>>): List<Long> = window.indices.map { i ->
        if (i == 0) 0L
        else ((window[i].firstOrNull()?.timeMs ?: 0L) - (window[i - 1].lastOrNull()?.timeMs ?: 0L)).coerceAtLeast(0L)
    }

    /** How long the pad waits after a stroke before it takes the writing as finished: longer for more strokes. */
    fun splitPauseMs(unsettledCount: Int): Long = (500L + 50L * unsettledCount).coerceAtMost(1200L)

    /**
     * Strokes of the finished characters before the one being written: those up to the last boundary
     * between [segments] that came with a pause of [SPLIT_GAP_MS] or more ([gaps] as from [windowGaps]).
     */
    fun settledStrokesBeforeCurrent(segments: List<OverlappedHandwritingRecognizer.Segment>, gaps: List<Long>): Int {
        var count = 0
        var settled = 0
        for (segment in segments.dropLast(1)) {
            count += segment.strokeCount
            if (gaps.getOrElse(count) { 0L } >= SPLIT_GAP_MS) settled = count
        }
        return settled
    }
}
