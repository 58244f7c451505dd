/*
 * Keeps the pressed flag true from touch-down until release or cancellation, and calls the current
 * press callback at touch-down rather than on release.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/**
 * 处理笔画符号项的按压手势。
 * 
 * - 设置isPressed状态
 * - 触发onPress回调
 * - 松开或取消后清除isPressed状态
 */
internal class StrokeSymbolPressHandler(
    private val isPressedState: MutableState<Boolean>,
    private val currentOnPress: State<(() -> Unit)?>,
) {
    suspend fun PressGestureScope.press(offset: Offset) {
        isPressedState.value = true
        currentOnPress.value?.invoke()
        // Suspends until release or cancellation; the result is ignored, so both paths clear the
        // flag.
        tryAwaitRelease()
        isPressedState.value = false
    }
}
