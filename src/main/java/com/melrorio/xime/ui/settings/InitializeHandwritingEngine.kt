/*
 * Forwards to HandwritingEngine.initialize and returns its Boolean result unchanged.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import com.melrorio.xime.handwriting.HandwritingEngine

suspend fun initializeHandwritingEngine(context: Context): Boolean {
    return HandwritingEngine.initialize(context)
}
