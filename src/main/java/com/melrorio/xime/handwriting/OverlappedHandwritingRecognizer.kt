package com.melrorio.xime.handwriting

import kotlin.math.exp
import kotlin.math.ln

/**
 * Splits continuous (overlapped) writing into characters: of all ways to cut the strokes into runs of
 * up to [MAX_SEGMENT_STROKES], it takes the one whose runs [HandwritingEngine] reads best, weighed by
 * the pauses at the cuts (a long pause likely ends a character, a short one likely does not).
 * Each run's candidates are kept while its strokes stay the same.
 */
class OverlappedHandwritingRecognizer {
    data class Segment(val candidates: List<HandwritingCandidate>, val strokeCount: Int)
    data class Result(val segments: List<Segment>)

    /** Candidates per stroke run [first, second) of [seen]. */
    private val cache = HashMap<Pair<Int, Int>, List<HandwritingCandidate>>()
    private var seen: List<List<Pair<Float, Float>>> = emptyList()

    @Synchronized
    fun reset() {
        cache.clear()
        seen = emptyList()
    }

    /** The first [count] strokes were settled and left the window: the kept runs move down by as many. */
    @Synchronized
    fun onStrokesTrimmed(count: Int) {
        val kept = cache.filterKeys { it.first >= count }.mapKeys { (k, _) -> k.first - count to k.second - count }
        cache.clear()
        cache.putAll(kept)
        seen = seen.drop(count)
    }

    /** [gapDelaysMs] holds the pause before each of [paths]' strokes. */
    @Synchronized
    fun recognize(paths: List<List<Pair<Float, Float>>>, gapDelaysMs: List<Long>): Result {
        val same = seen.zip(paths).takeWhile { (a, b) -> a == b }.size
        cache.keys.removeAll { it.second > same }
        seen = paths
        val n = paths.size
        val best = DoubleArray(n + 1) { Double.NEGATIVE_INFINITY }.also { it[0] = 0.0 }
        val from = IntArray(n + 1)
        fun split(i: Int): Double {
            val g = gapDelaysMs.getOrElse(i) { 0L } - HandwritingStrokeTiming.SPLIT_GAP_MS
            return (1.0 / (1.0 + exp(-g / 80.0))).coerceIn(0.02, 0.98)
        }
        for (j in 1..n) for (i in maxOf(0, j - MAX_SEGMENT_STROKES) until j) {
            if (best[i] == Double.NEGATIVE_INFINITY) continue
            val top = cache.getOrPut(i to j) { HandwritingEngine.predict(paths.subList(i, j), TOP_K) }.firstOrNull() ?: continue
            var score = best[i] + ln(top.score.toDouble().coerceAtLeast(1e-3)) + (if (i > 0) ln(split(i)) else 0.0)
            for (k in i + 1 until j) score += ln(1 - split(k))
            if (score > best[j]) { best[j] = score; from[j] = i }
        }
        if (best[n] == Double.NEGATIVE_INFINITY) return Result(emptyList())
        val segments = ArrayList<Segment>()
        var j = n
        while (j > 0) {
            val i = from[j]
            segments.add(0, Segment(cache.getValue(i to j), j - i))
            j = i
        }
        return Result(segments)
    }

    private companion object {
        const val MAX_SEGMENT_STROKES = 16
        const val TOP_K = 10
    }
}
