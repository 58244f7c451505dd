package com.melrorio.xime.correction

import androidx.compose.ui.geometry.Rect

/**
 * Where taps land on each key, for the neighbouring-key correction: per key, the number of taps and
 * the sum of their offsets from the key's centre in dp. Only offsets are kept, never the text typed.
 */
object KeyTapLogger {
    private val offsets = HashMap<String, FloatArray>()

    /** A tap on [key] at ([x], [y]) in the key's own coordinates; [keyBounds] gives its size. */
    @Synchronized
    fun recordTap(key: String, x: Float, y: Float, keyBounds: Rect, density: Float) {
        val sums = offsets.getOrPut(key) { FloatArray(3) }
        sums[0] += 1f
        sums[1] += (x - keyBounds.width / 2) / density
        sums[2] += (y - keyBounds.height / 2) / density
    }
}
