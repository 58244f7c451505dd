/*
 * Draws a handwriting keyboard and handles its input through one full-screen gesture layer. Each
 * gesture goes to awaitStrokeGesture, which gets the shared State holders, recognizer and
 * coroutine scope. It updates strokes, the pressed-key index and the stroke-end time. When a
 * stroke ends, a restartable timer first dims all strokes, then clears them and the recognizer
 * after a further idle period. A Canvas draws dimmed strokes in the gonePrefix..fadingPrefix range
 * and the rest at full colour, and bumping dragVersion rebuilds it. The right column of five keys
 * and the bottom bar of five keys are drawn only; their presses are shown through pressedButton.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.handwriting.HandwritingStrokeTiming
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import com.melrorio.xime.handwriting.renderStrokes
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.ui.isTablet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * After the strokes are dimmed, this many milliseconds must pass with no new stroke before
 * strokes, prefixes and recognizer state are wiped.
 */
private const val HW_CLEAR_IDLE_MS = 3_000L

/** Sizes of the handwriting keyboard's chrome: the right symbol column, the bottom bar and their keys. */
internal data class HandwritingChrome(
    val sheetWidthDp: Float,
    val barHeightDp: Float,
    val gapDp: Float,
    val keyPaddingDp: Float,
    val fontSizeSp: Float,
    val sidePaddingDp: Float,
    val keyCornerRadiusDp: Dp,
)

/**
 * Derives every chrome size from one scale factor, except side padding and corner radius. For
 * example, a tablet gets a 56 × 1.35 = 75.6 dp symbol column and a 48 × 1.35 = 64.8 dp bottom bar.
 */
internal fun handwritingChromeFor(
    isTablet: Boolean,
    keyCornerRadius: Dp,
): HandwritingChrome {
    val s = if (isTablet) 1.35f else 1f
    return HandwritingChrome(
        sheetWidthDp = 56f * s,
        barHeightDp = 48f * s,
        gapDp = 1f * s,
        keyPaddingDp = 4f * s,
        fontSizeSp = 16f * s,
        sidePaddingDp = keyboardSidePaddingDp(isTablet),
        keyCornerRadiusDp = keyCornerRadius,
    )
}

/**
 * 手写键盘布局
 *
 * 使用 OverlappedHandwritingRecognizer 进行实时识别。
 *
 * @param onKeyPress 特殊按键回调（123/ABC/，/。/？/！/删除/空格/回车 等）
 * @param onRecognition 识别完成回调，接收所有拆分段落
 * @param onSegmentSettled 笔画过多时提前确定的首段首选字回调
 * @param onUndoActive 撤回模式激活回调
 * @param onButtonFeedback 按钮点击反馈回调
 */
@Composable
fun HandwritingKeyboardLayout(
    onKeyPress: (String) -> Unit = {},
    onRecognition: ((List<OverlappedHandwritingRecognizer.Segment>) -> Unit)? = null,
    onSegmentSettled: ((String) -> Unit)? = null,
    onUndoActive: (() -> Unit)? = null,
    onButtonFeedback: ((String) -> Unit)? = null,
    keyTextColor: Color = Color(0xFF333333),
    keyBackgroundColor: Color = Color(0xFFE0E0E0),
    specialKeyBackgroundColor: Color = Color(0xFFD0D0D0),
    bottomPaddingDp: Int = 18,
    modifier: Modifier = Modifier,
    clearSignal: Int = 0,
    specialKeyTextColor: Color = Color.White,
) {
    // The State objects are remembered apart from their delegated vars because awaitStrokeGesture
    // and scheduleGone take the holders themselves and change them from coroutines. The vars give
    // this body the same values.
    val context = LocalContext.current
    val strokes = remember { mutableStateListOf<List<StrokePoint>>() }
    // Counts the strokes already settled. The split pause is computed only from the strokes after
    // this count.
    val settledCountState = remember { mutableIntStateOf(0) }
    var settledCount by settledCountState
    // Strokes before fadingPrefix are drawn at 30% alpha, and strokes before gonePrefix are not
    // drawn. Drawing the dimmed range needs gonePrefix below fadingPrefix.
    val fadingPrefixState = remember { mutableIntStateOf(0) }
    var fadingPrefix by fadingPrefixState
    val gonePrefixState = remember { mutableIntStateOf(0) }
    var gonePrefix by gonePrefixState
    val currentStrokePointsState = remember { mutableStateOf<List<StrokePoint>>(emptyList()) }
    var currentStrokePoints by currentStrokePointsState
    // Each increment changes the key around the Canvas, so it is rebuilt and redraws from the
    // current strokes and prefixes.
    val dragVersionState = remember { mutableIntStateOf(0) }
    var dragVersion by dragVersionState
    // Zero means no stroke has ended yet. Each new value restarts the fade-and-clear effect below.
    val lastStrokeEndMsState = remember { mutableLongStateOf(0L) }
    var lastStrokeEndMs by lastStrokeEndMsState
    // 屏幕右侧按钮状态
    // -1=无, 0=，, 1=。, 2=？, 3=！, 4=删除, 5=符号, 6=123, 7=空格, 8=ABC, 9=回车
    val pressedButtonState = remember { mutableIntStateOf(-1) }
    var pressedButton by pressedButtonState
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val isTabletForm = isTablet()
    // The corner radius comes from the stored key config for the "handwriting" keyboard and
    // depends on the device form.
    val handwritingKB = KeysConfigHelper.getKeyboardKeyConfig()
    val hwKeyCornerRadius = keyCornerRadiusFor(handwritingKB, "handwriting", isTabletForm)

    val chrome = handwritingChromeFor(isTabletForm, hwKeyCornerRadius)
    val sheetWidth = chrome.sheetWidthDp.dp
    val barHeight = chrome.barHeightDp.dp
    val keyPadding = chrome.keyPaddingDp.dp
    val gap = chrome.gapDp.dp
    val fontSize = chrome.fontSizeSp.sp
    val sidePadding = chrome.sidePaddingDp.dp
    val transparentColor = Color(0x12000000)
    val transparentPressedColor = Color(0x40000000)
    // Pixel sizes of the symbol column and bottom bar are passed to the gesture handler, so it can
    // place a touch against these regions.
    val sheetWPx = with(density) { sheetWidth.toPx() }
    val barHPx = with(density) { barHeight.toPx() }

    // Stays the same across recompositions. recognizeJob holds the recognition coroutine currently
    // running, so that clearSignal can cancel it.
    val recognizer = remember { OverlappedHandwritingRecognizer() }
    val recognizeJob = remember { mutableStateOf<Job?>(null) }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            initializeHandwritingEngine(context)
        }
    }

    // Because the key is the stroke-end time, a stroke that ends while this effect is waiting
    // cancels the pending fade and clear and starts the timer again. The pause depends on the
    // unsettled count; for example, 5 strokes with 2 settled gives splitPauseMs(3).
    LaunchedEffect(lastStrokeEndMs) {
        if (lastStrokeEndMs > 0L) {
            val pause = HandwritingStrokeTiming.splitPauseMs(strokes.size - settledCount)
            delay(pause)
            if (strokes.isNotEmpty()) {
                // Every stroke present now is marked for dimming. scheduleGone gets the same count
                // so that it can hide them later.
                fadingPrefix = strokes.size
                dragVersion++
                scheduleGone(scope, gonePrefixState, fadingPrefixState, dragVersionState, strokes.size)
            }
            // Runs even if there were no strokes to dim, so the recognizer is still reset after
            // the idle period.
            delay(HW_CLEAR_IDLE_MS)
            strokes.clear()
            fadingPrefix = 0
            gonePrefix = 0
            settledCount = 0
            dragVersion++
            recognizer.reset()
        }
    }

    // Also runs on first composition; after that, each new clearSignal value cancels a running
    // recognition and wipes the strokes, every prefix and the recognizer state.
    LaunchedEffect(clearSignal) {
        recognizeJob.value?.cancel()
        strokes.clear()
        fadingPrefix = 0
        gonePrefix = 0
        settledCount = 0
        dragVersion++
        recognizer.reset()
    }

    // Children are drawn in order, so the Canvas lies over the keys and the last Box receives all
    // touches. The key Boxes have no click handlers of their own.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(bottom = bottomPaddingDp.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // ===== 右侧按钮：1列5行 =====
        // ， 。 ？ ！ 删
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(sheetWidth)
                .padding(top = gap, end = gap, bottom = barHeight + gap),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            // The list positions 0–4 match the pressedButton values for these keys.
            val rightButtonLabels = listOf("，", "。", "？", "！", tr(R.string.s_shanchu))
            rightButtonLabels.forEachIndexed { index, label ->
                val isPressed = pressedButton == index
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(keyPadding)
                        .clip(RoundedCornerShape(hwKeyCornerRadius))
                        .background(if (isPressed) Color(0x80000000) else transparentColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        fontSize = fontSize,
                        fontFamily = AppFonts.keyFontFamily,
                        fontWeight = if (label.length <= 1) FontWeight.Normal else FontWeight.Medium,
                        color = keyTextColor,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // ===== 底部按钮：铺满全部 =====
        // 符号 123 空格 ABC 回车，带 padding 内缩
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(barHeight)
                .padding(start = sidePadding, end = sidePadding, bottom = gap),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            val bottomLabels = listOf(
                tr(R.string.s_fuhao) to "symbol",
                "123" to "number",
                tr(R.string.s_kongge) to "space",
                "ABC" to "ime_switch",
                tr(R.string.s_huanxing) to "enter",
            )
            bottomLabels.forEachIndexed { index, (label, _) ->
                val isSpecial = label == tr(R.string.s_fuhao) || label == tr(R.string.s_huanxing)
                val bgColor = if (isSpecial) specialKeyBackgroundColor else keyBackgroundColor
                val txtColor = if (isSpecial) specialKeyTextColor else keyTextColor
                // Bar keys sit after the five column keys, so bar position 0 is pressed index 5
                // and position 4 is index 9.
                val isPressed = pressedButton == index + 5 // 5=符号, 6=123, 7=空格, 8=ABC, 9=回车

                // The weights add up to 1 + 0.7 + 1.8 + 0.7 + 1 = 5.2. Space therefore gets about
                // 1.8 / 5.2 ≈ 35% of the row, after gaps and side padding.
                val barKeyWeight = when (label) {
                    tr(R.string.s_kongge) -> 1.8f
                    "123", "ABC" -> 0.7f
                    else -> 1f
                }

                Box(
                    modifier = Modifier
                        .weight(barKeyWeight)
                        .fillMaxSize()
                        .padding(keyPadding)
                        .clip(RoundedCornerShape(hwKeyCornerRadius))
                        .background(if (isPressed) transparentPressedColor else bgColor),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        fontSize = fontSize,
                        fontFamily = AppFonts.keyFontFamily,
                        fontWeight = if (label.length <= 1) FontWeight.Normal else FontWeight.Medium,
                        color = txtColor,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Canvas 层（尺寸和位置与手写区域一致）
        key(dragVersion) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The dimmed slice holds the strokes from gonePrefix up to fadingPrefix. For example,
            // gonePrefix 2 and fadingPrefix 5 draw strokes 2, 3 and 4 at 30% alpha. The check also
            // skips the slice once the strokes are cleared.
            if (gonePrefix < fadingPrefix && gonePrefix < strokes.size) {
                renderStrokes(
                    drawScope = this,
                    segmentStrokes = strokes.drop(gonePrefix).take(fadingPrefix - gonePrefix),
                    currentStroke = emptyList(),
                    strokeColor = keyTextColor.copy(alpha = 0.3f),
                )
            }
            // Strokes from fadingPrefix on are drawn at full colour, together with the stroke
            // still being drawn, which is not yet in the list.
            renderStrokes(
                drawScope = this,
                segmentStrokes = strokes.drop(fadingPrefix),
                currentStroke = currentStrokePoints,
                strokeColor = keyTextColor,
            )
        }
        }

        // 右侧按钮标签与对应按键值
        val rightKeyRows = remember {
            listOf(
                listOf(
                    "，" to "，",
                    "。" to "。",
                    "？" to "？",
                    "！" to "！",
                    tr(R.string.s_shanchu) to "delete",
                ),
                emptyList(),
            )
        }

        // 整体区域触摸处理（右侧按钮也作为手写板的一部分）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // awaitEachGesture handles one gesture at a time. The State holders are
                    // passed, not their values, so the handler reads and writes live state without
                    // restarting this pointerInput block.
                    awaitEachGesture {
                        awaitStrokeGesture(
                            sheetWPx, barHPx, strokes, onButtonFeedback, recognizer, onUndoActive, onKeyPress,
                            pressedButtonState, lastStrokeEndMsState, currentStrokePointsState, dragVersionState, scope,
                            recognizeJob, settledCountState, onSegmentSettled, onRecognition, fadingPrefixState, gonePrefixState,
                        )
                    }
                }
        )
    }
}
