/*
 * Draws the keyboard's space key as a Compose box with an offset flat shadow, a rounded clip, a
 * background dimmed while pressed, and a label that is either a microphone icon or the schema name
 * with a faint space caption. With no custom gesture, each touch runs one pointer loop. The loop
 * marks the key pressed, calls onPress and starts a 400 ms timer. If the timer fires first, voice
 * mode is switched on and then switched off on release; otherwise a completed release calls
 * onClick. The pointer loop and the timer coroutine share the pressed state and the long-press
 * flag.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * isVoiceMode only picks which label is drawn; the key reports voice changes through
 * onVoiceModeChange, and the caller must pass the new mode back in. When gesture is non-null, this
 * code never calls onClick, onPress or onVoiceModeChange.
 */
@Composable
fun SpaceKeyButton(
    onClick: () -> Unit,
    backgroundColor: Color,
    textColor: Color,
    schemaName: String = "",
    modifier: Modifier = Modifier,
    onPress: (() -> Unit)? = null,
    isVoiceMode: Boolean = false,
    onVoiceModeChange: ((Boolean) -> Unit)? = null,
    // 阴影参数
    shadowEnabled: Boolean = true,
    shadowElevation: Dp = 1.dp,
    shadowShapeRadius: Dp = 8.dp,
    // A gesture of the key's own (tap, long press, swipes) in place of this tap-or-hold-for-voice one.
    gesture: PointerInputEventHandler? = null,
) {
    // Only the built-in gesture sets this, so with a custom gesture the background never dims to
    // 0.7 alpha.
    var isPressed by remember { mutableStateOf(false) }
    // Hold threshold in milliseconds: a press still down after 400 ms becomes voice input instead
    // of a space.
    val longPressTimeout = 400L
    // The timer is launched here because the pointer scope restricts suspension and cannot start
    // coroutines; a job started here is not tied to the gesture, so the finally block must cancel
    // it.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnPress by rememberUpdatedState(onPress)
    val currentOnVoiceModeChange by rememberUpdatedState(onVoiceModeChange)
    
    // The shadow modifier is rebuilt only when one of these keys changes; its color is derived
    // from backgroundColor.
    val crispShadowModifier = remember(shadowEnabled, shadowElevation, shadowShapeRadius, density, backgroundColor) {
        if (shadowEnabled) {
            with(density) {
                // Converted once per rebuild, so at density 2.0 the default 1.dp offset becomes 2
                // px.
                val elevationPx = shadowElevation.toPx()
                val radiusPx = shadowShapeRadius.toPx()
                val shadowColor = crispShadowColor(backgroundColor)
                
                // Draws a rounded rect the size of the key, shifted down by elevationPx. Because
                // it comes before clip in the chain, the shifted part below the bottom edge stays
                // visible as a thin band.
                Modifier.drawBehind {
                    drawRoundRect(
                        color = shadowColor,
                        topLeft = androidx.compose.ui.geometry.Offset(
                            0f,
                            elevationPx
                        ),
                        size = size,
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(radiusPx, radiusPx)
                    )
                }
            }
        } else {
            // The unchanged Modifier leaves the chain as if no shadow step existed.
            Modifier
        }
    }
    
    // The key height scales with this factor, e.g. 44.dp × 1.2 = 52.8.dp.
    val stretchFactor = LocalStretchFactor.current
    val cornerRadius = LocalKeyCornerRadius.current
    // A custom handler is keyed on itself, so passing a new handler instance restarts pointer
    // input with it.
    Box(
        modifier = modifier
            .height(44.dp * stretchFactor)
            .then(crispShadowModifier)
            .clip(RoundedCornerShape(cornerRadius))
            .background(if (isPressed) backgroundColor.copy(alpha = 0.7f) else backgroundColor)
            .then(if (gesture != null) Modifier.pointerInput(gesture, gesture) else Modifier.pointerInput(Unit) {
                // The block is keyed on Unit, so it is not restarted on recomposition; it reads
                // the latest callbacks through the updated states above.
                awaitEachGesture {
                    // Because requireUnconsumed is false, a down that another handler has already
                    // consumed still starts a press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    isPressed = true
                    currentOnPress?.invoke()

                    // 启动长按检测协程
                    var isLongPress = false
                    
                    // If the pointer is released before the delay ends, the finally block cancels
                    // this job, and isLongPress stays false.
                    val longPressJob = scope.launch {
                        delay(longPressTimeout)
                        isLongPress = true
                        currentOnVoiceModeChange?.invoke(true)
                    }

                    // up remains null when the wait ends by cancellation, and a null up means no
                    // space is typed.
                    var up: PointerInputChange? = null
                    try {
                        // 等待按键抬起或取消
                        up = waitForUpOrCancellation()
                    } finally {
                        // 取消长按协程
                        longPressJob.cancel()
                        
                        // This runs on release, on cancellation, and when the pointer block itself
                        // is cancelled. A press released before the timeout counts as a space; one
                        // another gesture took over (a swipe on the key) types nothing.
                        if (isLongPress) {
                            // 长按结束，退出语音模式
                            currentOnVoiceModeChange?.invoke(false)
                        } else if (up != null) {
                            // 短按，正常空格
                            currentOnClick()
                        }
                        
                        // This is reset in finally, so the key does not stay dimmed after a
                        // cancelled gesture.
                        isPressed = false
                    }
                }
            }),
        contentAlignment = Alignment.Center
    ) {
        // The label follows the caller's isVoiceMode rather than the local isLongPress, so it
        // switches only once the caller reflects the change back.
        if (isVoiceMode) {
            // 语音模式：显示麦克风图标
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = tr(R.string.s_yuyinshuru),
                modifier = Modifier.size(24.dp),
                tint = textColor
            )
        } else {
            // 正常模式：显示方案名字
            Text(
                text = schemaName,
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.keyFontFamily,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            
            // 左下角显示"空格"文字，半透明效果
            Text(
                text = tr(R.string.s_kongge),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 6.dp, bottom = 2.dp),
                color = textColor.copy(alpha = 0.3f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.keyFontFamily,
                textAlign = TextAlign.Start,
                maxLines = 1
            )
        }
    }
}
