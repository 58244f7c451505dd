/*
 * Lets the user write by finger on a full-size touch layer, passing strokes and shared state to
 * detectStrokes, and draws everything on one Canvas keyed by dragVersion, so each bump rebuilds
 * it. Three index counters split the stroke list: strokes below gonePrefix are hidden, those up to
 * fadingPrefix are drawn faded, and the rest are drawn solid along with the stroke in progress.
 * Each new lastStrokeEndMs starts a pause. If it runs out, every stroke is settled and faded, the
 * recognizer is reset and scheduleGone is called. A change of clearSignal empties everything, and
 * two bottom keys exit or send enter.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.HandwritingStrokeTiming
import com.melrorio.xime.handwriting.OverlappedHandwritingRecognizer
import com.melrorio.xime.handwriting.StrokePoint
import com.melrorio.xime.handwriting.renderStrokes
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.ui.isTablet
import com.melrorio.xime.viewmodel.KeyboardUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * All stroke state is held in remember blocks, so it survives recomposition but starts over when
 * this composable leaves composition.
 */
@Composable
fun HandwritingLookupKeyboard(
    keyTextColor: Color,
    specialKeyBgColor: Color,
    specialKeyTextColor: Color,
    keyboardBgColor: Color,
    shadowEnabled: Boolean,
    shadowElevation: Dp,
    shadowShapeRadius: Dp,
    uiState: KeyboardUiState,
    onKeyPress: (String) -> Unit,
    onButtonFeedback: ((String) -> Unit)?,
    onCandidates: ((List<HandwritingCandidate>) -> Unit)?,
    onExit: () -> Unit,
    clearSignal: Int,
    modifier: Modifier = Modifier,
    keyCornerRadius: Dp = 8.dp,

    ) {
    // Finished strokes in writing order; here it is only cleared as a whole, so the prefix
    // counters below stay valid indices into it.
    val strokes = remember { mutableStateListOf<List<StrokePoint>>() }

    // Strokes already covered by a finished pause; strokes.size minus this is the number written
    // since then.
    val settledCount = remember { mutableIntStateOf(0) }
    // Strokes with an index below this are no longer drawn solid.
    val fadingPrefix = remember { mutableIntStateOf(0) }
    // Strokes with an index below this are not drawn; the faded band is drawn only while this
    // stays below fadingPrefix.
    val gonePrefix = remember { mutableIntStateOf(0) }
    // 当前正在书写的那一笔
    val currentStrokePoints = remember { mutableStateOf<List<StrokePoint>>(emptyList()) }
    // 每次增量更新 +1，作为 Canvas 的 key 重建 Canvas：
    // 单 Canvas 内同时绘制历史笔画（含淡出）和当前笔。
    val dragVersion = remember { mutableIntStateOf(0) }
    // Key of the pause effect below; a value of 0 makes it return without doing anything.
    val lastStrokeEndMs = remember { mutableLongStateOf(0L) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recognizer = remember { OverlappedHandwritingRecognizer() }
    // Holds the running recognition so a clear can cancel it.
    val recognizeJob = remember { mutableStateOf<Job?>(null) }
    // 在 IO 线程准备识别器
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { initializeHandwritingEngine(context) } }
    // Each new end time restarts this effect and cancels a pending delay, so the settle step runs
    // only after a pause that follows the latest stroke.
    LaunchedEffect(lastStrokeEndMs.longValue) {
        if (lastStrokeEndMs.longValue > 0) {
            // The wait depends on the strokes written since the last settle, e.g. 7 strokes with
            // settledCount 4 passes 3.
            delay(HandwritingStrokeTiming.splitPauseMs(strokes.size - settledCount.intValue))
        } else return@LaunchedEffect
        if (strokes.isNotEmpty()) {
            // Moving both counters to the end fades every stroke so far and makes the next pause
            // count only new strokes.
            fadingPrefix.intValue = strokes.size
            settledCount.intValue = strokes.size
            dragVersion.intValue += 1
            recognizer.reset()
            // Passes the current stroke count, the composable's scope and the counters, so hiding
            // does not run inside this effect.
            scheduleGone(scope, gonePrefix, fadingPrefix, dragVersion, strokes.size)
        }
    }

    // Also runs on first composition. Cancels a running recognition, resets every prefix to 0
    // and redraws.
    LaunchedEffect(clearSignal) {
        recognizeJob.value?.cancel()
        // Clearing the list and zeroing all three counters together keeps every index within the
        // empty list.
        strokes.clear()
        fadingPrefix.intValue = 0
        gonePrefix.intValue = 0
        settledCount.intValue = 0
        dragVersion.intValue += 1
        recognizer.reset()
    }

    CompositionLocalProvider(LocalKeyCornerRadius provides keyCornerRadius) {
        // The 10 dp bottom padding is dropped in floating mode.
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(bottom = if (uiState.isFloatingMode()) 0.dp else 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Rebuilt only when scope, recognizer or onCandidates changes; the state holders it
            // passes are remembered objects, so new strokes do not restart the pointer handler.
            val strokeHandler = remember(scope, recognizer, onCandidates) {
                PointerInputEventHandler { detectStrokes(
                    strokes,
                    lastStrokeEndMs,
                    currentStrokePoints,
                    dragVersion,
                    scope,
                    recognizeJob,
                    settledCount,
                    onCandidates,
                    recognizer,
                    fadingPrefix,
                    gonePrefix
                ) }
            }
            // Placed first, so the Canvas and the key column are drawn over this touch layer.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(strokeHandler, strokeHandler)
            )
            // dragVersion（增量更新时 +1）作 key，每次更新重建整个 Canvas
            key(dragVersion.intValue) {
                // Example: with 5 strokes, gonePrefix 2 and fadingPrefix 4, strokes 2 and 3 are
                // drawn at 30 percent alpha, and stroke 4 plus the current stroke at full color;
                // after a clear both ranges are empty.
                Canvas(Modifier.fillMaxSize()) {
                    // 已定稿但尚未隐去的笔画以半透明绘制
                    if (gonePrefix.intValue < fadingPrefix.intValue && gonePrefix.intValue < strokes.size) {
                        renderStrokes(
                            this,
                            strokes.drop(gonePrefix.intValue).take(fadingPrefix.intValue - gonePrefix.intValue),
                            emptyList(),
                            keyTextColor.copy(alpha = 0.3f),
                        )
                    }
                    // 未完成 + 正在书写
                    renderStrokes(this, strokes.drop(fadingPrefix.intValue), currentStrokePoints.value, keyTextColor)
                }
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Empty box taking three quarters of the column height, leaving the bottom quarter
                // for the key row.
                Box(
                    modifier = Modifier
                        .weight(3f)
                        .fillMaxWidth()
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = (keyboardSidePaddingDp(isTablet())).dp, bottom = 8.dp, end = (keyboardSidePaddingDp(isTablet())).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Exit and enter each take one sixth of the row width, with the 4-weight
                    // spacer between them; each reports feedback on press down, apart from its
                    // click action.
                    KeyButton(
                        label = tr(R.string.s_fanhui),
                        onClick = onExit,
                        backgroundColor = specialKeyBgColor,
                        textColor = specialKeyTextColor,
                        modifier = Modifier.weight(1f),
                        shadowEnabled = shadowEnabled,
                        onPressDown = {
                            onButtonFeedback?.invoke("exit")
                        },
                        shadowElevation = shadowElevation,
                        shadowShapeRadius = shadowShapeRadius,
                    )
                    Spacer(modifier = Modifier.weight(4f))
                    KeyButton(
                        label = tr(R.string.s_huiche),
                        onClick = { onKeyPress("enter") },
                        backgroundColor = specialKeyBgColor,
                        textColor = specialKeyTextColor,
                        modifier = Modifier.weight(1f),
                        shadowEnabled = shadowEnabled,
                        onPressDown = {
                            onButtonFeedback?.invoke("enter")
                        },
                        shadowElevation = shadowElevation,
                        shadowShapeRadius = shadowShapeRadius,
                    )
                }
            }
        }
    }
}
