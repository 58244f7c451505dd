/*
 * A full-screen dimmed overlay for resizing the keyboard: the top strip changes only the height,
 * the bottom strip trades height against bottom padding, the side strips set the start and end
 * margins, and a centred row offers reset, cancel and confirm. State is hoisted, so the overlay
 * only reads the current values and reports new ones through callbacks. Drag lambdas read values
 * and callbacks through rememberUpdatedState holders, so each event works from the newest state.
 * `dragging` turns pixel deltas into dp floats, and each handle then clamps the result with
 * KeyboardResizeBounds before calling back.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import kotlin.math.roundToInt

/**
 * Thickness of each edge drag strip; the grip pill is drawn inside this area.
 */
private val HANDLE_TOUCH_DP = 48.dp

/** 操作按钮块的半高（dp），用于将按钮行放在键盘高度的中部。 */
private const val ACTION_BLOCK_HALF_HEIGHT = 39

/**
 * 拖动调整候选栏上边、整体下边（改高度 + 贴底 padding）、布局左右边距。
 */
@Composable
fun KeyboardResizeOverlay(
    heightDp: Int,
    bottomPaddingDp: Int,
    marginStartDp: Int,
    marginEndDp: Int,
    onHeightChange: (Int) -> Unit,
    onBottomPaddingChange: (Int) -> Unit,
    onMarginStartChange: (Int) -> Unit,
    onMarginEndChange: (Int) -> Unit,
    onReset: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Screen size in dp from the configuration; a square screen counts as portrait because the
    // comparison is strict.
    val cfg = LocalConfiguration.current
    val screenW = cfg.screenWidthDp
    val screenH = cfg.screenHeightDp
    val isLandscape = screenW > screenH
    // Recomputed only when the screen height or orientation changes; its first and last are used
    // as the inclusive minimum and maximum height.
    val heightBounds = remember(screenH, isLandscape) {
        KeyboardResizeBounds.heightBoundsDp(screenH, isLandscape)
    }
    // Upper limit shared by the start and end margins; both are clamped to 0..maxEdge.
    val maxEdge = remember(screenW) { KeyboardResizeBounds.maxHorizontalMarginDp(screenW) }

    // The drag lambdas read these holders at event time rather than capturing plain values, so a
    // gesture always starts from the latest height, padding, margins and callbacks.
    val heightState = rememberUpdatedState(heightDp)
    val bottomPadState = rememberUpdatedState(bottomPaddingDp)
    val leftState = rememberUpdatedState(marginStartDp)
    val rightState = rememberUpdatedState(marginEndDp)
    val onH = rememberUpdatedState(onHeightChange)
    val onBP = rememberUpdatedState(onBottomPaddingChange)
    val onL = rememberUpdatedState(onMarginStartChange)
    val onR = rememberUpdatedState(onMarginEndChange)

    // The empty click handler with no indication consumes taps on the scrim without a ripple, so
    // taps do not reach content underneath.
    val scrimInteraction = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
            ) { },
        contentAlignment = Alignment.TopStart,
    ) {
        // 顶栏：拖动上边缘，仅改键盘总高度
        Box(
            Modifier
                .fillMaxWidth()
                .height(HANDLE_TOUCH_DP)
                .dragging { _, dy ->
                    val h = (heightState.value - dy).roundToInt()
                        .coerceIn(heightBounds.first, heightBounds.last)
                    // Dragging up gives a negative dy, which raises the height: height 260 with dy
                    // −10 becomes 270 before clamping. Bottom padding is not touched.
                    onH.value(h)
                },
            contentAlignment = Alignment.TopCenter,
        ) {
            GripPill(verticalBars = false, modifier = Modifier.padding(top = 6.dp))
        }

        // 底栏：上推整栏下边（改总高度 + 贴底 paddingBottom）
        // 在 BottomCenter 对齐下通过 offset 上移贴底 padding 的距离
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset(y = -bottomPaddingDp.dp)
                .height(HANDLE_TOUCH_DP)
                .dragging { _, dy ->
                    val delta = KeyboardResizeBounds.bottomEdgeDragDelta(
                        dy,
                        heightState.value,
                        heightBounds,
                        bottomPadState.value,
                    )
                    // The same delta is added to the height and taken from the padding, so their
                    // sum, and with it the keyboard's top edge, stays in place. For example,
                    // height 260 and padding 20 with delta 5 become 265 and 15.
                    onH.value((heightState.value + delta).roundToInt())
                    onBP.value((bottomPadState.value - delta).roundToInt())
                },
            contentAlignment = Alignment.BottomCenter,
        ) {
            GripPill(verticalBars = false, modifier = Modifier.padding(bottom = 6.dp))
        }

        // 左边距
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .width(HANDLE_TOUCH_DP)
                .dragging { dx, _ ->
                    val next = (leftState.value + dx).roundToInt().coerceIn(0, maxEdge)
                    // Dragging right (positive dx) widens the start margin, for example 10 with dx
                    // 4 becomes 14, clamped to 0..maxEdge.
                    onL.value(next)
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            GripPill(verticalBars = true, modifier = Modifier.padding(start = 6.dp))
        }

        // 右边距
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(HANDLE_TOUCH_DP)
                .dragging { dx, _ ->
                    val next = (rightState.value - dx).roundToInt().coerceIn(0, maxEdge)
                    // dx is negated because this handle sits on the end side: dragging left,
                    // towards the centre, widens the end margin. For example, 10 with dx −4
                    // becomes 14.
                    onR.value(next)
                },
            contentAlignment = Alignment.CenterEnd,
        ) {
            GripPill(verticalBars = true, modifier = Modifier.padding(end = 6.dp))
        }

        // 中心：重置 / 取消 / 完成（顶部距 = 键盘高度/2 − 控件半高）
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = (heightDp / 2 - ACTION_BLOCK_HALF_HEIGHT).dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The buttons forward their callbacks unchanged; resetting, cancelling or committing
            // is left to the caller.
            ResizeActionButton(
                icon = Icons.Default.RestartAlt,
                label = tr(R.string.s_zhongzhi),
                onClick = onReset,
            )
            ResizeActionButton(
                icon = Icons.Default.Close,
                label = tr(R.string.s_quxiao),
                onClick = onCancel,
            )
            ResizeActionButton(
                icon = Icons.Default.Check,
                label = tr(R.string.s_queding),
                onClick = onConfirm,
            )
        }
    }
}

/**
 * Turns each drag step from pixels into dp floats and passes the x and y parts to onDrag. Each
 * change is consumed so enclosing handlers, such as the scrim's click, do not also act on it.
 */
@Composable
private fun Modifier.dragging(
    onDrag: (dxDp: Float, dyDp: Float) -> Unit,
): Modifier {
    val density = LocalDensity.current
    // A new handler is built only when onDrag or density changes, and pointerInput is keyed on
    // both. A changed handler therefore restarts gesture detection, while an unchanged one keeps a
    // drag in progress alive.
    val handler = remember(onDrag, density) {
        PointerInputEventHandler {
            detectDragGestures { change, amount ->
                change.consume()
                onDrag(
                    with(density) { amount.x.toDp().value },
                    with(density) { amount.y.toDp().value },
                )
            }
        }
    }
    return pointerInput(density, handler)
}

/**
 * A small translucent pill with three short white bars. Vertical bars mark the side handles and
 * horizontal bars mark the top and bottom handles, hinting at the drag direction.
 */
@Composable
private fun GripPill(verticalBars: Boolean, modifier: Modifier = Modifier) {
    val bg = Color.Black.copy(alpha = 0.32f)
    val barColor = Color.White.copy(alpha = 0.95f)
    val barShape = RoundedCornerShape(1.dp)
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(9.dp))
            .padding(horizontal = 6.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Side handles get bars side by side in a Row, 2×16dp each; the top and bottom handles get
        // stacked 16×2dp bars in a Column.
        if (verticalBars) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(3) {
                    Box(
                        modifier = Modifier
                            .size(width = 2.dp, height = 16.dp)
                            .clip(barShape)
                            .background(barColor),
                    )
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                repeat(3) {
                    Box(
                        modifier = Modifier
                            .size(width = 16.dp, height = 2.dp)
                            .clip(barShape)
                            .background(barColor),
                    )
                }
            }
        }
    }
}

/**
 * A 56dp circular dark button with a 28dp white icon and a caption below it. The label serves as
 * both the caption and the icon's content description.
 */
@Composable
private fun ResizeActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(56.dp)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The soft black shadow keeps the white caption readable over the 55% black scrim and
        // whatever shows through it.
        Text(
            text = label,
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium.copy(
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.85f),
                    offset = Offset.Zero,
                    blurRadius = 8f,
                ),
            ),
        )
    }
}
