/*
 * Collects handwriting samples. The user types target characters, picks one from a grid, writes it
 * on a square canvas and confirms, which hands a HandwritingSample to the view model. The screen
 * derives three things from the text field and the view model's sample flow: the distinct targets,
 * a per-target sample count and the targets that still have no samples. The editor keeps its own
 * stroke state keyed by target, runs recognition again whenever the number of finished strokes
 * changes, and builds each sample from the canvas pixel size, timestamps relative to the first
 * point and the top candidate. renderStroke draws both the finished strokes and the stroke in
 * progress.
 */
package com.melrorio.xime.ui.settings

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.xime.R
import com.melrorio.xime.handwriting.HandwritingCandidate
import com.melrorio.xime.handwriting.StrokePoint
import com.melrorio.xime.handwriting.capture.HandwritingSample
import com.melrorio.xime.handwriting.capture.StrokePointMs
import com.melrorio.xime.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Used only by the editor's warning when the model precheck fails.
 */
private const val TAG = "HandwritingCapture"

/**
 * 手写采集界面：输入目标字，在汉字网格中选字，并在正方形画布上书写采集样本。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HandwritingCaptureScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The view model owns the stored samples, the export and clear actions, and the event stream
    // shown through the snackbar.
    val viewModel: HandwritingCaptureViewModel = viewModel()
    val samples by viewModel.samples.collectAsStateWithLifecycle()

    val snackbarHostState = remember { SnackbarHostState() }
    // sourceText and currentTarget are saveable, so they survive configuration changes;
    // menuExpanded uses plain remember and resets to closed.
    var sourceText by rememberSaveable { mutableStateOf("") }
    var currentTarget by rememberSaveable { mutableStateOf<String?>(null) }
    var menuExpanded by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the screen stays composed and hands every event to
    // HandwritingCaptureEventCollector, built with the context and the snackbar host.
    LaunchedEffect(Unit) {
        viewModel.events.collect(HandwritingCaptureEventCollector(context, snackbarHostState))
    }

    // Drops whitespace, then distinct keeps the first occurrence in typing order, e.g. "你 好你"
    // gives ['你','好'].
    val targetChars = remember(sourceText) {
        sourceText.filterNot { it.isWhitespace() }.toList().distinct()
    }
    // Maps each target string to its number of samples and is recomputed only when the samples
    // list changes.
    val sampleCounts = remember(samples) { samples.groupingBy { it.target }.eachCount() }
    // Targets with no sample yet, kept in grid order as strings, e.g. targets 你,好 with counts
    // {你=2} give ["好"].
    val remaining = remember(targetChars, sampleCounts) {
        targetChars.filter { it.toString() !in sampleCounts }.map { it.toString() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("手写采集") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Icons here and in the menu pass a null content description.
                        Icon(ImeIcons.Back, null)
                    }
                },
                actions = {
                    Text(
                        tr(R.string.s_yicai, samples.size),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp, modifier = Modifier.padding(end = 4.dp),
                    )
                    IconButton(onClick = { menuExpanded = true }) { Icon(ImeIcons.More, null) }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each menu item closes the menu before calling the view model.
                        DropdownMenuItem(
                            text = { Text(tr(R.string.s_fenxiangzip)) },
                            onClick = { menuExpanded = false; viewModel.exportShare() },
                            leadingIcon = { Icon(ImeIcons.Share, null) },
                        )
                        DropdownMenuItem(
                            text = { Text(tr(R.string.s_baocunzhidxiazai)) },
                            onClick = { menuExpanded = false; viewModel.exportToDownloads() },
                            leadingIcon = { Icon(ImeIcons.Download, null) },
                        )
                        // Clears everything at once; no confirmation step happens on this screen.
                        DropdownMenuItem(
                            text = { Text(tr(R.string.s_qingkong)) },
                            onClick = { menuExpanded = false; viewModel.clearAll() },
                            leadingIcon = { Icon(ImeIcons.Delete, null) },
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 输入框
            OutlinedTextField(
                value = sourceText,
                onValueChange = { sourceText = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium,
                label = { Text("目标汉字") },
                placeholder = { Text("输入要采集的汉字") },
                singleLine = false,
                maxLines = 2,
            )

            Spacer(Modifier.height(8.dp))

            // 进度
            Text(
                text = if (targetChars.isEmpty()) {
                    // Shown when the text field is empty or contains only whitespace.
                    tr(R.string.s_gong_0_gemubiaozi)
                } else {
                    // The first argument is the number of distinct targets and the second is how
                    // many of them have no sample yet.
                    tr(R.string.s_gong_gemubiaozi_shengyu_ge, targetChars.size, remaining.size)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))

            // 汉字Tab网格
            Box(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                // The cells wrap onto new lines. The enclosing Box takes the leftover height
                // through weight(1f) and scrolls, so a long target list cannot push the editor off
                // screen.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each 38dp cell is tinted when it already has samples, gets a primary border
                    // when it is the current target, and becomes current when tapped.
                    for (c in targetChars) {
                        val ch = c.toString()
                        // A target missing from the count map has zero samples.
                        val count = sampleCounts[ch] ?: 0
                        val isCurrent = ch == currentTarget
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(
                                    if (count > 0) MaterialTheme.colorScheme.tertiaryContainer
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                )
                                .then(
                                    if (isCurrent) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(7.dp))
                                    else Modifier,
                                )
                                .clickable { currentTarget = ch },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(ch, color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp)
                            // The "×n" badge appears only once the character has at least one
                            // sample.
                            if (count > 0) {
                                Text(
                                    text = "×$count",
                                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                                    fontSize = 9.sp,
                                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 2.dp, bottom = 1.dp),
                                )
                            }
                        }
                    }
                }
            }

            // 当前字采集编辑器（删除该字样本后 currentTarget=null 即消失）
            val target = currentTarget
            // currentTarget is not cleared when the text changes, so the editor can stay open for
            // a character that has been removed from the grid.
            if (target != null) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // Passed down so the editor can show the add-another hint and the delete button.
                val existingCount = sampleCounts[target] ?: 0
                // After confirming, the editor moves to the first target still unsampled other
                // than the one just written. remaining comes from this composition and can still
                // contain that target, which is why it is filtered out, e.g. ["你","好"] with 你
                // confirmed gives 好, and ["你"] gives null, which hides the editor. Deleting
                // removes every sample for the target and also hides the editor.
                HandwritingCaptureEditor(
                    target = target,
                    existingCount = existingCount,
                    onConfirm = { sample ->
                        viewModel.addSample(sample)
                        currentTarget = remaining.firstOrNull { it != sample.target }
                    },
                    onDelete = { viewModel.removeAllSamples(target); currentTarget = null },
                )
            }
        }
    }
}

// ── 单字采集编辑器 ──

@Composable
private fun HandwritingCaptureEditor(
    target: String,
    existingCount: Int,
    onConfirm: (HandwritingSample) -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // All editor state is keyed on target, so switching characters discards strokes, the
    // in-progress stroke, the candidates and the measured size. strokes holds finished strokes;
    // currentStroke holds the one being drawn.
    val strokes = remember(target) { mutableStateListOf<List<StrokePoint>>() }
    val currentStroke = remember(target) { mutableStateOf<List<StrokePoint>>(emptyList()) }
    var candidates by remember(target) { mutableStateOf<List<HandwritingCandidate>>(emptyList()) }
    // Pixel size of the canvas, recorded by onSizeChanged; it stays 0 to 0 until the canvas is
    // measured.
    var canvasSizePx by remember(target) { mutableStateOf(0 to 0) }

    // 模型可用性预检
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per editor entry and not on every target change. A
        // failure is only logged; capture still works, but there are no previews.
        val modelOk = withContext(Dispatchers.IO) { initializeHandwritingEngine(context) }
        if (!modelOk) Log.w(TAG, "Handwriting model not available, capture without preview")
    }

    // 笔画变化 → 重新识别
    LaunchedEffect(strokes.size, target) {
        // Keyed on stroke count and target, so adding or clearing a stroke restarts recognition
        // and cancels any prediction still running. Points added to an existing finished stroke
        // would not, but finished strokes are only ever appended.
        candidates = if (strokes.isEmpty()) emptyList()
        else withContext(Dispatchers.Default) { predictHandwriting(strokes) }
    }

    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // 标题行 + 识别预览
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                target,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                // Shows a hint until there are candidates, then lists their chars separated by two
                // spaces, followed by a note naming the target.
                Text(
                    text = if (candidates.isEmpty()) tr(R.string.s_xiewanxianshishibieyulan)
                    else tr(R.string.s_shibie) +
                        candidates.joinToString("  ") { it.char } + tr(R.string.s_querenhouanmubiaozi_jiyangben, target),
                    color = if (candidates.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                )
                // Receives the current count and count + 1, the number of samples after this one
                // is saved.
                if (existingCount > 0) {
                    Text(
                        tr(R.string.s_yicai_geyangben_querenhouxinze_4269b, existingCount, existingCount + 1),
                        color = MaterialTheme.colorScheme.tertiary,
                        fontSize = 11.sp,
                    )
                }
            }
            // Fills the rest of the row so the title and preview stay at the start.
            Spacer(Modifier.weight(1f))
        }

        Spacer(Modifier.height(8.dp))

        // 画布
        val outlineColor = MaterialTheme.colorScheme.outlineVariant
        val inkColor = MaterialTheme.colorScheme.onSurface
        // aspectRatio(1f) keeps the canvas square, so the recorded width and height are equal in
        // practice.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)  // 正方形 1:1
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .onSizeChanged { canvasSizePx = it.width to it.height }
                .pointerInput(target) {
                    // Each gesture becomes one stroke: the first down starts it, and each later
                    // event appends a point with its uptime until the pointer lifts or an event
                    // carries no change.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // points is an immutable list rebuilt on each move, so every assignment
                        // gives currentStroke a new value and triggers a redraw; each move costs a
                        // copy of the stroke so far.
                        var points = listOf(StrokePoint(down.position.x, down.position.y, down.uptimeMillis))
                        currentStroke.value = points
                        while (true) {
                            // Only the first change in each event is followed, so additional
                            // fingers do not add points.
                            val change = awaitPointerEvent().changes.firstOrNull() ?: break
                            if (!change.pressed) break
                            points = points + StrokePoint(change.position.x, change.position.y, change.uptimeMillis)
                            currentStroke.value = points
                            // Consuming each move stops other pointer handlers from reacting to
                            // the drawing gesture.
                            change.consume()
                        }
                        // Even a tap with no movement is stored as a one-point stroke. Adding it
                        // changes strokes.size, which starts recognition again.
                        strokes.add(points)
                        currentStroke.value = emptyList()
                    }
                },
        ) {
            // 米字格：外框 + 横竖中线 + 两条对角线
            val w = size.width
            val h = size.height
            // The dashes are 12px on and 12px off in raw pixels, so they do not scale with
            // density.
            val dash = PathEffect.dashPathEffect(floatArrayOf(12f, 12f), 0f)
            // The frame is 2px wide; the four lines below are the dashed vertical and horizontal
            // centre lines and both diagonals.
            drawRect(color = outlineColor, style = Stroke(width = 2f))
            drawLine(outlineColor, Offset(w / 2f, 0f), Offset(w / 2f, h), pathEffect = dash)
            drawLine(outlineColor, Offset(0f, h / 2f), Offset(w, h / 2f), pathEffect = dash)
            drawLine(outlineColor, Offset(0f, 0f), Offset(w, h), pathEffect = dash)
            drawLine(outlineColor, Offset(w, 0f), Offset(0f, h), pathEffect = dash)
            // Ink width is 4dp converted to pixels, so it scales with screen density, unlike the
            // grid lines.
            val sw = 4.dp.toPx()
            // The stroke in progress is drawn last, on top of the finished strokes.
            strokes.forEach { renderStroke(this, inkColor, sw, it) }
            renderStroke(this, inkColor, sw, currentStroke.value)
        }

        Spacer(Modifier.height(8.dp))

        // 操作按钮
        Row(verticalAlignment = Alignment.Top) {
            // Clears strokes, the in-progress stroke and the candidates together; enabled only
            // while there is at least one stroke.
            OutlinedButton(
                onClick = { strokes.clear(); currentStroke.value = emptyList(); candidates = emptyList() },
                enabled = strokes.isNotEmpty(),
            ) { Text("×") }
            Spacer(Modifier.width(12.dp))
            // Timestamps are rebased on the first point of the first stroke, e.g. uptimes 1000 and
            // 1250 become 0 and 250. Width and height are 0 if the canvas was never measured, and
            // the recognised char and score are null when there are no candidates.
            Button(
                onClick = {
                    // 构建采集样本：画布像素尺寸 + 相对首点的时间戳 + 首选识别结果
                    val width = canvasSizePx.first.toFloat()
                    val height = canvasSizePx.second.toFloat()
                    val t0 = strokes.firstOrNull()?.firstOrNull()?.timeMs ?: 0L
                    val topCandidate = candidates.firstOrNull()
                    onConfirm(
                        HandwritingSample(
                            target, width, height,
                            strokes.map { stroke -> stroke.map { StrokePointMs(it.x, it.y, it.timeMs - t0) } },
                            topCandidate?.char,
                            topCandidate?.score,
                        )
                    )
                },
                enabled = strokes.isNotEmpty(),
                modifier = Modifier.weight(1f),
            ) { Text("✓") }
            // Deleting is offered only when the character already has samples.
            if (existingCount > 0) {
                Spacer(Modifier.width(12.dp))
                TextButton(onClick = onDelete) { Text("✕") }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** 画单条笔画；只有一个点时画圆点 */
internal fun renderStroke(scope: DrawScope, inkColor: Color, strokeWidthPx: Float, points: List<StrokePoint>) {
    // An empty list draws nothing; this is the usual state of currentStroke between gestures.
    if (points.isEmpty()) return
    // A single point becomes a dot whose diameter equals the stroke width, so taps look like
    // round-capped lines.
    if (points.size == 1) {
        scope.drawCircle(
            color = inkColor,
            radius = strokeWidthPx / 2f,
            center = Offset(points[0].x, points[0].y),
        )
        return
    }
    // Two or more points are joined as a polyline in input order; round caps and joins smooth the
    // corners.
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    scope.drawPath(
        path = path,
        color = inkColor,
        style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
