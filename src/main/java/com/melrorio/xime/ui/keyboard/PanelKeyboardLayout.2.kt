package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.xime.settings.PanelLayoutConfig
import com.melrorio.xime.ui.isTablet

@Composable
fun PanelKeyboardLayout(
    swipeBubble: SwipeBubbleController,
    shiftState: ShiftState,
    onAction: (KeyAction) -> Unit,
    modifier: Modifier = Modifier,
    tabletSideParts: TabletSideToolbarParts? = null,
    layoutConfig: PanelLayoutConfig? = null,
    keySpacingX: Dp? = null,
    keySpacingY: Dp? = null,
) {
    val swipeState by swipeBubble.state.collectAsState()
    val bubbleData = swipeBubble.bubbleData
    var keyboardBounds by remember { mutableStateOf(Rect.Zero) }

    // 更新气泡位置（按键区域换算为相对键盘的坐标）
    fun processSwipeState(state: SwipeState, bounds: Rect) {
        // Key bounds arrive in root coordinates and are shifted by the keyboard's origin so the
        // bubble is drawn relative to this Box. For example, a key left of 120 on a keyboard at
        // left 20 becomes 20. keyboardBounds stays Rect.Zero until the first positioning pass, so
        // earlier updates keep root coordinates.
        swipeBubble.update(state, Rect(
            bounds.left - keyboardBounds.left,
            bounds.top - keyboardBounds.top,
            bounds.right - keyboardBounds.left,
            bounds.bottom - keyboardBounds.top
        ))
    }

    val config = LocalConfiguration.current
    val density = LocalDensity.current
    val screenHeightPx = with(density) { config.screenHeightDp.dp.toPx() }
    // This compares pixels, not dp, so the landscape cut-off depends on screen density.
    val isLandscape = screenHeightPx < 500f
    val isTab = isTablet()
    // The split layout is only used in portrait on non-tablet devices, and only when the setting
    // is on.
    val useSplit = android.os.Build.VERSION.SDK_INT >= 21 &&
        IMESettings.splitLayoutEnabled &&
        !isLandscape &&
        !isTab

    val shiftActive = shiftState != ShiftState.OFF
    // Keys26 is rebuilt only when shift flips between OFF and any other state. Different non-OFF
    // states share one instance.
    val keys = remember(shiftActive) { Keys26(shiftActive) }
    val env = QwertyRowEnv(
        shiftState = shiftState,
        tabletSideParts = tabletSideParts,
        behaviorConfig = KeyboardBehaviorConfig.fromIMESettings(),
        onAction = onAction,
        onBubbleUpdate = { state, bounds -> processSwipeState(state, bounds) },
        getMirrorPreview = { keys.mirror(it) },
        currentBubble = bubbleData,
        swipeState = swipeState,
    )

    val backKeyOnLeft = IMESettings.backKeyOnLeft
    val layout = layoutConfig

    Box(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .onGloballyPositioned { coordinates: LayoutCoordinates ->
                keyboardBounds = coordinates.boundsInRoot()
            }
            .drawWithContent {
                // Content is drawn first so the swipe bubble paints over the keys.
                drawContent()
                bubbleData?.let { drawSwipeBubble(it) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(
            LocalKeyVisualPadding provides PaddingValues(
                horizontal = keySpacingX ?: 2.dp,
                vertical = keySpacingY ?: 4.dp,
            ),
        ) {
            when {
                // Without a layout config the panel is an empty box that still fills the space.
                layout == null -> Box(Modifier.fillMaxSize())
                layout.columns -> {
                    val mirrored = mirrorColumnsForEntryPosition(layout, backKeyOnLeft)
                    ColumnsPanelContent(
                        layout = mirrored,
                        env = env,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(panelOuterPadding(isLandscape, isTablet())),
                    )
                }
                else -> {
                    val rows = layout.rows
                    if (useSplit) {
                        RowsPanelSplitContent(
                            rows = rows,
                            env = env,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(panelOuterPadding(false, isTablet())),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Every row has weight 1f, so the rows split the height equally.
                            rows.forEach { row ->
                                PanelRow(ids = row, env = env, modifier = Modifier.fillMaxWidth().weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 面板外边距：平板左右 16dp、底部 8dp；横屏左右 50dp、上下 2dp；其他左右 4dp、底部 8dp。 */
fun panelOuterPadding(isLandscape: Boolean, isTablet: Boolean): PaddingValues =
    when {
        // Tablet is checked before landscape, so a tablet in landscape gets the tablet padding.
        isTablet   -> PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 8.dp)
        isLandscape -> PaddingValues(horizontal = 50.dp, vertical = 2.dp)
        else       -> PaddingValues(start = 4.dp, end = 4.dp, top = 0.dp, bottom = 8.dp)
    }
