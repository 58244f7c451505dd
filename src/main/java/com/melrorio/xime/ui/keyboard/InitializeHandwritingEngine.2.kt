package com.melrorio.xime.ui.keyboard

import android.content.Context
import com.melrorio.xime.handwriting.HandwritingEngine

/**
 * Suspends until the engine's initialize call returns, so it must be called from a coroutine.
 */
internal suspend fun initializeHandwritingEngine(context: Context) {
    HandwritingEngine.initialize(context)
}
