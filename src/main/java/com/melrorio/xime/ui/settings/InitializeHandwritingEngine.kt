package com.melrorio.xime.ui.settings

import android.content.Context

/**
 * Returns the engine's initialize result unchanged.
 */
suspend fun initializeHandwritingEngine(context: Context): Boolean {
    return com.melrorio.xime.handwriting.HandwritingEngine.initialize(context)
}
