/*
 * Wraps handwriting engine setup in a suspend function that passes along the Android context.
 */
package com.melrorio.xime.ui.keyboard

import android.content.Context
import com.melrorio.xime.handwriting.HandwritingEngine

/**
 * 初始化手写引擎。
 */
internal suspend fun initializeHandwritingEngine(context: Context) {
    HandwritingEngine.initialize(context)
}
