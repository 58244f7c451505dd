/*
 * Detects an upward drag on the space key and fires the swipe-up callback once per gesture after
 * 50dp of travel. If the constructor's callback is null or the voice flag is set, detection never
 * starts. The callback that actually runs is read from the State holder when the threshold is
 * crossed. The counters below reset at each drag start.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * 处理笔画键盘空格键的上滑手势。
 * 
 * 特殊行为：
 * - 无回调或语音模式激活时禁用手势
 * - 上滑阈值50dp
 * - 触发后消耗后续滑动事件
 * - 通过State代理访问最新的onSwipeUp回调
 */
internal class StrokeSpaceSwipeHandler(
    private val onSwipeUp: (() -> Unit)?,
    private val voiceSticky: Boolean,
    private val currentOnSwipeUp: State<(() -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // 无回调或语音模式时禁用手势
        if (onSwipeUp == null || voiceSticky) return

        // Signed running sum of the drag, where up is negative. For example, drags of -30 and -25
        // reach -55, which passes -50 when density is 1.
        var totalY = 0f
        var triggered = false
        val thresholdPx = 50.dp.toPx()

        detectVerticalDragGestures(
            onDragStart = {
                totalY = 0f
                triggered = false
            },
            onVerticalDrag = { change, dragAmount ->
                totalY += dragAmount
                // 向上滑动超过阈值时只触发一次
                if (!triggered && totalY < -thresholdPx) {
                    triggered = true
                    // The callback is read at trigger time, so a callback replaced after setup
                    // still runs. If the value is null, the call is skipped but the gesture still
                    // counts as triggered.
                    currentOnSwipeUp.value?.invoke()
                }
                if (triggered) {
                    // Every later change in this drag is consumed, so other handlers stop
                    // receiving it.
                    change.consume()
                }
            },
        )
    }
}
