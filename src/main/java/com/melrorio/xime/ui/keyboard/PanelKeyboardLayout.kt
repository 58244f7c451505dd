/*
 * Builds the number/symbol panel keyboard in Compose. Two `PanelKeyboardLayout` entry points each
 * assemble a `QwertyRowEnv` (colors, shadow settings, key callbacks). Each also prepares
 * swipe-bubble draw data and a state holding the keyboard's root bounds, then hands the keys to
 * `NumberKeyboardPanel`. That function chooses an empty box, a three-column layout, a split
 * landscape layout or plain rows from a `PanelLayoutConfig`, and every key cell resolves its label
 * and action through `KeysConfigHelper` gestures. The bounds state is written by
 * `onGloballyPositioned` and used to shift swipe key bounds into keyboard-relative coordinates.
 * `IMESettings` keeps its default flags until `load` is called.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Context

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.PanelLayoutConfig
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.isTablet
import com.melrorio.xime.ui.theme.keyboardPalette
import com.melrorio.xime.viewmodel.KeyboardUiState
import com.melrorio.xime.viewmodel.KeyboardViewModel
import com.melrorio.xime.viewmodel.ShiftMode

/**
 * Side padding in dp for phones, used by `panelOuterPadding` and by the split rows layout.
 */
const val PHONE_KEYBOARD_SIDE_PADDING_DP = 4
/**
 * Side padding in dp for tablets; `panelOuterPadding` checks for a tablet before landscape, so
 * tablets always get this value.
 */
const val TABLET_KEYBOARD_SIDE_PADDING_DP = 16

// Panel keyboard: sets up swipe bubble state, key bounds and the key row environment,
// then provides the local values for the panel content.
@Composable
fun PanelKeyboardLayout(
    section: String,
    onKeyPress: (String) -> Unit,
    viewModel: KeyboardViewModel,
    callbacks: KeyboardCallbacks,
    uiState: KeyboardUiState,
    isAsciiMode: Boolean,
    keyBackgroundColor: Color,
    keyTextColor: Color,
    specialKeyBackgroundColor: Color,
    specialKeyTextColor: Color = Color.White,
    bubbleBackgroundColor: Color = keyBackgroundColor,
    keyboardBackgroundColor: Color = Color.Transparent,
    shadowEnabled: Boolean = true,
    shadowElevation: Dp = 1.dp,
    shadowShapeRadius: Dp = 8.dp,
    keyCornerRadius: Dp = 8.dp,
    keySpacingX: Dp? = null,
    keySpacingY: Dp? = null,
    modifier: Modifier = Modifier,
    onKeyPressDown: ((String) -> Unit)? = null,
    isFloatingMode: Boolean = false,
    backKeyOnLeft: Boolean = false,
    landscapeSplit: Boolean = false
) {
    // Orientation comes from the configuration's dp sizes, not from a rotation value; a square
    // screen such as 800×800 dp counts as portrait because the comparison is strict.
    val configuration = LocalConfiguration.current
    // A floating keyboard is never laid out as landscape
    val isLandscape = !isFloatingMode &&
            configuration.screenWidthDp > configuration.screenHeightDp
    // Unlike the other overload, this split decision does not exclude tablets; only the caller's
    // `landscapeSplit` flag and the orientation matter.
    val useSplit = isLandscape && landscapeSplit
    // The controller is remembered, so swipe state and key bounds survive recomposition and are
    // shared by the tracking lambda and the bubble draw data.
    val swipeBubble = rememberSwipeBubbleController()
    // Starts as `Rect.Zero` until the panel's Box is first laid out; `panelContent` overwrites it
    // with root bounds, and the swipe tracking lambda receives this same state object.
    val keyboardBounds = remember { mutableStateOf(Rect.Zero) }

    // The bubble only needs a key width while a key is being swiped or held.
    val keyActive = swipeBubble.state.isSwiping
        || swipeBubble.state.isPressed
    // When idle, the width passed to the bubble is 0 rather than the last key's width.
    val bubbleKeyWidth = if (keyActive) swipeBubble.keyBounds.width else 0f
    // Reading `.value` during composition subscribes this composable, so a new layout position
    // recomposes it with the fresh keyboard width.
    val rootKeyboardBounds = keyboardBounds.value
    val bubbleDrawData = rememberSwipeBubbleDrawData(
        state = swipeBubble.state,
        keyBounds = swipeBubble.keyBounds,
        bubbleBackgroundColor = bubbleBackgroundColor,
        bubbleTextColor = keyTextColor,
        activeHintTextColor = specialKeyTextColor,
        keyWidth = bubbleKeyWidth,
        keyboardWidth = rootKeyboardBounds.width,
    )
    // The layout is looked up by section on every recomposition; it decides between columns and
    // rows further down.
    val panelLayout = KeysConfigHelper.getPanelLayout(section)
    // Only the "number" section leaves the label size unspecified; every other section gets 20sp
    // labels (and 14sp control labels in `ctrlFontSize` below).
    val labelFontSize = if (section == "number") TextUnit.Unspecified else 20.sp
    // This overload never shifts; panel keys are built with shift off regardless of the keyboard's
    // state.
    val shiftMode = ShiftMode.OFF

    // Gesture actions from keys are routed through the view model and callbacks by this handler;
    // the fourth argument is passed as null here.
    val gestureActionHandler = buildUiGestureHandler(
        viewModel,
        callbacks,
        uiState,
        null,
        onKeyPress,
    )

    // The enter key's label is a localized string resolved through `tr`.
    val enterKeyText =
        tr(R.string.s_queding)
    // One environment object is shared by every key cell below. The swipe tracking lambda is
    // remembered per controller, so it keeps its identity across recompositions and forwards each
    // swipe state with the key's root bounds to `processSwipeState`.
    val panelEnvironment = QwertyRowEnv(
        isAsciiMode = isAsciiMode,
        shiftMode = shiftMode,
        keyBackgroundColor = keyBackgroundColor,
        specialKeyBackgroundColor = specialKeyBackgroundColor,
        keyTextColor = keyTextColor,
        specialKeyTextColor = specialKeyTextColor,
        shadowEnabled = shadowEnabled,
        shadowElevation = shadowElevation,
        shadowShapeRadius = shadowShapeRadius,
        onKeyPress = onKeyPress,
        onKeyPressDown = onKeyPressDown,
        onCommitText = callbacks.onCommitText,
        onGestureAction = gestureActionHandler,
        enterText = enterKeyText,
        onTrackSwipeState = remember(swipeBubble) {
            { state: SwipeState, bounds: Rect ->
                processSwipeState(swipeBubble, keyboardBounds, state, bounds)
            }
        },
        fontSize = labelFontSize,
        ctrlFontSize = if (section == "number") TextUnit.Unspecified else 14.sp,
        section = section,
    )

    // These locals are read by key composables deeper in the tree: corner radius for key shapes,
    // and where and how large swipe hints are drawn, both depending on landscape and tablet.
    CompositionLocalProvider(
        LocalKeyCornerRadius provides keyCornerRadius,
        LocalSwipeHintCorner provides swipeHintCornerFor(isLandscape, isTablet()),
        LocalHintExtraScale provides hintExtraScaleFor(isTablet()),
    ) {
        // From here on, layout and drawing are shared with no further state of their own except
        // the bounds written back into `keyboardBounds`.
        panelContent(
            modifier = modifier,
            bubbleDrawData = bubbleDrawData,
            keyboardBounds = keyboardBounds,
            keySpacingX = keySpacingX,
            keySpacingY = keySpacingY,
            panelLayout = panelLayout,
            backKeyOnLeft = backKeyOnLeft,
            panelEnvironment = panelEnvironment,
            isLandscape = isLandscape,
            useSplit = useSplit,
        )
    }
}

/**
 * Lays out the panel keys inside a full-width Box and overlays the swipe bubble when it is
 * visible.
 */
@Composable
private fun panelContent(
    modifier: Modifier,
    bubbleDrawData: BubbleDrawData,
    keyboardBounds: MutableState<Rect>,
    keySpacingX: Dp?,
    keySpacingY: Dp?,
    panelLayout: PanelLayoutConfig,
    backKeyOnLeft: Boolean,
    panelEnvironment: QwertyRowEnv,
    isLandscape: Boolean,
    useSplit: Boolean,
) {
    val configuration = LocalConfiguration.current
    // The panel is capped at the screen width in dp, not at the width the parent actually offers.
    val screenWidth = configuration.screenWidthDp.dp

    // The Box reports its root bounds so swipe positions can be made relative to the keyboard.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                // Runs after every layout change that moves or resizes the Box, so the stored
                // bounds follow rotation and resizing.
                keyboardBounds.value = it.boundsInRoot()
            },
    ) {
        // All paddings passed here are zero; the visible margins come from `panelOuterPadding` or
        // the split layout inside the panel.
        NumberKeyboardPanel(
            layout = panelLayout,
            protectedTopPadding = 0.dp,
            protectedSidePadding = 0.dp,
            sidePadding = 0.dp,
            availableWidth = screenWidth,
            env = panelEnvironment,
            keySpacingX = keySpacingX,
            keySpacingY = keySpacingY,
            backKeyOnLeft = backKeyOnLeft,
            isLandscape = isLandscape,
            useSplit = useSplit,
        )
        // The canvas is a later child of the Box, so it is drawn over the keys; it is left out
        // entirely while the bubble is hidden.
        if (bubbleDrawData.isVisible) {
            SwipeBubbleCanvas(
                drawData = bubbleDrawData,
            )
        }
    }
}

/**
 * Second entry point, for callers that supply the bubble controller, shift state and a single
 * `onAction` sink. Colors come from `keyboardPalette`, and the split and back-key flags from
 * `IMESettings`.
 */
@Composable
fun PanelKeyboardLayout(
    swipeBubble: SwipeBubbleController,
    shiftState: ShiftMode,
    onAction: (KeyAction) -> Unit,
    modifier: Modifier = Modifier,
    tabletSideParts: TabletSideToolbarParts? = null,
    layoutConfig: PanelLayoutConfig? = null,
    keySpacingX: Dp? = null,
    keySpacingY: Dp? = null,
) {
    // Read once per composition; the draw data below is rebuilt from it.
    val swipeState = swipeBubble.state
    // Local bounds state, written by `onGloballyPositioned` and read by `processSwipeState` when a
    // swipe is tracked.
    var keyboardBounds by remember { mutableStateOf(Rect.Zero) }

    // 更新气泡位置（按键区域换算为相对键盘的坐标）
    fun processSwipeState(state: SwipeState, bounds: Rect) {
        // Subtracts the keyboard's root origin from the key's root bounds. Example: a key at (120,
        // 900)–(200, 980) in a keyboard whose top-left is (0, 800) becomes (120, 100)–(200, 180).
        // Before the first layout the origin is zero and the bounds pass through unchanged.
        swipeBubble.update(state, Rect(
            bounds.left - keyboardBounds.left,
            bounds.top - keyboardBounds.top,
            bounds.right - keyboardBounds.left,
            bounds.bottom - keyboardBounds.top
        ))
    }

    val config = LocalConfiguration.current
    // Here landscape is decided by dp sizes alone; there is no floating-mode exception as in the
    // first overload.
    val isLandscape = config.screenWidthDp > config.screenHeightDp
    // Tablet status both blocks the split layout and is passed on to padding choices inside the
    // panel.
    val isTab = isTablet()
    // The split layout is only used in landscape on non-tablet devices, and only when the setting
    // is on.
    val useSplit = IMESettings.splitLayoutEnabled &&
        isLandscape &&
        !isTab

    // Colors follow the system dark theme at each recomposition.
    val palette = keyboardPalette(LocalContext.current, isSystemInDarkTheme())
    // Every key tap is wrapped into a `KeyAction` whose value is the key string, so taps and
    // gesture actions both reach the same `onAction`. Section is fixed to "number" and ASCII mode
    // is off, which steers gesture lookups in the key cells.
    val env = QwertyRowEnv(
        section = "number",
        isAsciiMode = false,
        shiftMode = shiftState,
        keyBackgroundColor = palette.keyBackgroundColor,
        keyTextColor = palette.keyTextColor,
        specialKeyBackgroundColor = palette.specialKeyBackgroundColor,
        specialKeyTextColor = palette.specialKeyTextColor,
        shadowEnabled = true,
        shadowElevation = 1.dp,
        shadowShapeRadius = 8.dp,
        onKeyPress = { onAction(KeyAction(value = it)) },
        onGestureAction = onAction,
        onTrackSwipeState = { state, bounds -> processSwipeState(state, bounds) },
    )
    // Arguments are positional: bubble color, text color and hint color, then the key width
    // (passed whether or not a key is active) and the keyboard width.
    val bubbleData = rememberSwipeBubbleDrawData(
        swipeState, swipeBubble.keyBounds, palette.bubbleBgColor, palette.keyTextColor, palette.specialKeyTextColor,
        swipeBubble.keyBounds.width, keyboardBounds.width,
    )

    // The Box fills the available size, records its root bounds and paints the bubble in its own
    // draw pass instead of a separate canvas child.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .onGloballyPositioned { coordinates: LayoutCoordinates ->
                keyboardBounds = coordinates.boundsInRoot()
            }
            .drawWithContent {
                // Content is drawn first, so the bubble painted next appears above the keys.
                drawContent()
                if (bubbleData.isVisible) drawSwipeBubble(bubbleData)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // A null `layoutConfig` is allowed here; `NumberKeyboardPanel` then draws an empty box.
        NumberKeyboardPanel(
            layout = layoutConfig,
            protectedTopPadding = 0.dp,
            protectedSidePadding = 0.dp,
            sidePadding = 0.dp,
            availableWidth = config.screenWidthDp.dp,
            env = env,
            keySpacingX = keySpacingX,
            keySpacingY = keySpacingY,
            backKeyOnLeft = IMESettings.backKeyOnLeft,
            isLandscape = isLandscape,
            useSplit = useSplit,
        )
    }
}

/**
 * The panel's keys as [layout] lays them out: three columns, rows split into halves, or rows; the
 * key gaps are [keySpacingX] and [keySpacingY].
 */
@Composable
fun NumberKeyboardPanel(
    layout: PanelLayoutConfig?,
    protectedTopPadding: Dp,
    protectedSidePadding: Dp,
    sidePadding: Dp,
    availableWidth: Dp,
    env: QwertyRowEnv,
    keySpacingX: Dp?,
    keySpacingY: Dp?,
    backKeyOnLeft: Boolean,
    isLandscape: Boolean,
    useSplit: Boolean,
) {
    // Width is capped at `availableWidth`. Start and end padding are each the sum of protected and
    // regular side padding, for example 0dp + 4dp = 4dp per side.
    Box(
        Modifier.widthIn(max = availableWidth).fillMaxSize()
            .padding(top = protectedTopPadding, start = protectedSidePadding + sidePadding, end = protectedSidePadding + sidePadding),
    ) {
        // Key gaps default to 2dp horizontally and 4dp vertically when no spacing is given; key
        // composables and the pillar column read this through `LocalKeyVisualPadding`.
        CompositionLocalProvider(
            LocalKeyVisualPadding provides PaddingValues(
                horizontal = keySpacingX ?: 2.dp,
                vertical = keySpacingY ?: 4.dp,
            ),
        ) {
            // Cases are tried in order: no layout, column layout, then row layout. A column layout
            // therefore ignores `useSplit`.
            when {
                // Keeps the panel's space occupied even without a layout.
                layout == null -> Box(Modifier.fillMaxSize())
                layout.columns -> {
                    // Column layouts may swap one key between the left column and the last row,
                    // depending on where the back key sits.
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
                    // `rows` is a list of key-id lists; each inner list becomes one row of keys.
                    val rows = layout.rows
                    // Splitting applies only to row layouts and only when the caller decided on
                    // it.
                    if (useSplit) {
                        RowsPanelSplitContent(
                            rows = rows,
                            env = env,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // The plain-rows path always passes `false` for landscape, so on a phone
                        // it gets 4dp side margins even in landscape; the column path passes the
                        // real orientation.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(panelOuterPadding(false, isTablet())),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each row gets weight 1, so rows share the height equally; for
                            // example, four rows each take a quarter.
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
        // The tablet check comes first, so a tablet in landscape still gets 16dp sides and no 50dp
        // margins.
        isTablet   -> PaddingValues(start = TABLET_KEYBOARD_SIDE_PADDING_DP.dp, end = TABLET_KEYBOARD_SIDE_PADDING_DP.dp, top = 0.dp, bottom = 8.dp)
        // Only non-tablet landscape reaches this branch.
        isLandscape -> PaddingValues(horizontal = 50.dp, vertical = 2.dp)
        else       -> PaddingValues(start = PHONE_KEYBOARD_SIDE_PADDING_DP.dp, end = PHONE_KEYBOARD_SIDE_PADDING_DP.dp, top = 0.dp, bottom = 8.dp)
    }

/**
 * 列布局（`columns=true`）且 [backKeyOnLeft] 为 false 时：若 [PanelLayoutConfig.left] 最底一项为单键，且 [PanelLayoutConfig.rows]
 * 最后一行非空，则把该键与末行首键互换；其余情况原样返回。
 */
internal fun mirrorColumnsForEntryPosition(
    layout: PanelLayoutConfig,
    backKeyOnLeft: Boolean,
): PanelLayoutConfig {
    // Nothing changes when the back key is on the left or when the layout is not column-based.
    if (backKeyOnLeft || !layout.columns) return layout
    // Mutable copies are worked on, so the incoming layout's lists are left as they are and a new
    // config is returned via `copy`.
    val left0 = layout.left.toMutableList()
    val rows0 = layout.rows.toMutableList()
    // An empty left column list or empty row list leaves the layout unchanged.
    val l = left0.lastOrNull() ?: return layout
    val r = rows0.lastOrNull() ?: return layout
    // An empty last row has no first key to swap with.
    if (r.isEmpty()) return layout
    // Example: left = [["+","-"],["A"]] and rows ending in ["0",".","="] become left =
    // [["+","-"],["0"]] with last row ["A",".","="]. The single key and the last row's first key
    // trade places.
    if (l.size == 1) {
        val lastRow = rows0.removeAt(rows0.lastIndex).toMutableList()
        val a = lastRow.removeAt(0)
        left0.removeAt(left0.lastIndex)
        left0.add(listOf(a))
        lastRow.add(0, l.single())
        rows0.add(lastRow)
        return layout.copy(rows = rows0, left = left0)
    }
    // A last left entry with zero keys or two or more keys is not swapped.
    return layout
}

/**
 * 面板内一行按键：自左起排列，各键按 [panelKeyWeight] 的权重分配行宽。
 */
@Composable
private fun PanelRow(
    ids: List<String>,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    // Keys are placed from the start edge and top-aligned; widths come only from the weights given
    // to each cell.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for (id in ids) {
            // Each cell's weight is its share of the row. For instance, ["0","."] with widths 2
            // and unset gives 2/3 and 1/3 of the row.
            PanelKeyCell(id = id, env = env, modifier = Modifier.weight(panelKeyWeight(id, env.section)))
        }
    }
}

/**
 * 面板按键宽度（行内权重份数，非绝对宽度）。
 * 取按键绑定的 width，未配置或不大于 0 时为 1。
 */
private fun panelKeyWeight(id: String, section: String): Float {
    // This lookup passes no ASCII-mode argument, unlike the three-argument lookups in the key
    // cells.
    val gesture = KeysConfigHelper.getGestureFor(section, id)
    // A zero, negative or missing width falls back to 1, so every key gets a positive weight.
    return gesture?.width?.takeIf { it > 0f } ?: 1f
}

/**
 * 面板内单个按键：功能键交给 [FunctionKeyCell]，其余按绑定的 tap 动作或文本处理。
 */
@Composable
private fun PanelKeyCell(
    id: String,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    // Ids listed as function keys are drawn by `FunctionKeyCell`; no gesture lookup happens here
    // for them.
    if (id in KeysConfigHelper.FUNCTION_KEY_IDS) {
        FunctionKeyCell(id, env, modifier)
        return
    }

    // The gesture is looked up with the current ASCII mode, so the same id can map differently in
    // ASCII and non-ASCII modes.
    val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
    // The tap value is both the label and the text sent; with no gesture or an empty value, the id
    // itself is used, for example "1" shows and sends "1".
    val commit = gesture?.tap?.value?.takeIf { it.isNotEmpty() } ?: id
    // On click, the tap action (possibly null) and the resolved text are handed to
    // `dispatchKeyActionOrPress` together with every key callback from the environment. The
    // press-down callback receives the same resolved text.
    KeyButton(
        label = commit,
        onClick = {
            dispatchKeyActionOrPress(
                gesture?.tap,
                commit,
                env.onKeyPress,
                env.onCommitText,
                env.onGestureAction,
            )
        },
        backgroundColor = env.keyBackgroundColor,
        textColor = env.keyTextColor,
        modifier = modifier,
            fontSize = env.fontSize,
           onPressDown = {
               env.onKeyPressDown?.invoke(commit)
           },
        shadowEnabled = env.shadowEnabled,
        shadowElevation = env.shadowElevation,
        shadowShapeRadius = env.shadowShapeRadius,
    )
}

/** 横屏分栏：每行拆成左右两半，分别放入两侧的列中。 */
@Composable
private fun RowsPanelSplitContent(
    rows: List<List<String>>,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier
) {
    // Outer side padding follows the tablet or phone constant, with 2dp top and bottom.
    Row(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = if (isTablet()) TABLET_KEYBOARD_SIDE_PADDING_DP.dp else PHONE_KEYBOARD_SIDE_PADDING_DP.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 左侧面板：42% 宽度
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.42f)
                .padding(start = 4.dp),
        ) {
            // Each row's first half goes to the left column, so rows line up by index across both
            // sides.
            rows.forEach { row ->
                val (primary, _) = splitRowForLandscape(row)
                // Every row slot gets weight 1 in both columns. Equal row counts give matching
                // heights, so left and right halves of a row sit at the same level.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    PanelRow(primary, env, Modifier.fillMaxWidth())
                }
            }
        }
        // 中间留白：16%
        Spacer(Modifier.weight(0.16f))
        // 右侧面板：42% 宽度
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.42f)
                .padding(end = 4.dp),
        ) {
            // The right column receives the second halves of the same rows in the same order.
            rows.forEach { row ->
                val (_, secondary) = splitRowForLandscape(row)
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                    PanelRow(secondary, env, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * 三栏式面板键盘布局。纯数据驱动——
 * 列内容由 [PanelLayoutConfig] 决定（rows + left + right）。
 *
 * 结构（由外到内）：
 *  - Row
 *    - Left：Column([pillars...], [singleFaceKey])。pillars 是所有非末尾的 left 列，
 *            依次竖向排列（用胶囊键）；末尾列只含一个键时渲染为单 face 键。
 *    - Center：Column([主面板行1], [主面板行2], ...)——每行是 PanelRow。
 *    - Right：Column([singleFaceKey], ...)——每行的首个键，按行顺序追加。
 */
@Composable
private fun ColumnsPanelContent(
    layout: PanelLayoutConfig,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    // The three columns split the width 0.8 : 3.4 : 0.8, roughly 16% : 68% : 16% before the 2dp
    // gaps.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ── 左侧：pillar 区 + 单键行 ───────────────
        //
        // 两区分别定权重:
        //   • pillar 区(Column weight=3f):加上按键视觉内边距
        //   • 单键行(Row weight=1f)
        Column(
            modifier = Modifier
                .weight(0.8f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Every left entry except the last becomes a pillar of stacked keys.
            val pillars = layout.left.dropLast(1)
            // The last left entry becomes a single key only when it holds exactly one id;
            // otherwise this is null and the bottom row stays empty.
            val singleKeyId = layout.left.lastOrNull()?.singleOrNull()
            // ── pillar 区:各 pillar 等分高度,首键与末键构成一条连续的键带 ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(3f)
                    .padding(LocalKeyVisualPadding.current),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each pillar takes an equal share of the pillar area's height, and each key
                // inside it an equal share of its pillar.
                pillars.forEachIndexed { colIdx, ids ->
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ids.forEachIndexed { kIdx, id ->
                            val onClick = remember(env, id) { { env.onKeyPress(id) } }
                            val onPressDown: () -> Unit = remember(env, id) { { env.onKeyPressDown?.invoke(id) } }
                            // Only the first key of the first pillar and the last key of the last
                            // pillar round their outer corners. Example: pillars
                            // [["+","-"],["×","÷"]] give "+" rounded top corners, "÷" rounded
                            // bottom corners and square corners on the rest.
                            val isFirst = colIdx == 0 && kIdx == 0
                            val isLast = colIdx == pillars.lastIndex && kIdx == ids.lastIndex
                            // Pillar keys show and send their raw id; unlike `PanelKeyCell`, no
                            // gesture lookup is done for them.
                            OperatorPillarKey(
                                id = id,
                                onClick = onClick,
                                keyBackgroundColor = env.keyBackgroundColor,
                                keyTextColor = env.keyTextColor,
                                modifier = Modifier.weight(1f),
                                onPressDown = onPressDown,
                                isBandStart = isFirst,
                                isBandEnd = isLast,
                                labelFontSize = 18.sp,
                                shadowEnabled = env.shadowEnabled,
                                shadowElevation = env.shadowElevation,
                                shadowShapeRadius = env.shadowShapeRadius,
                            )
                        }
                    }
                }
            }
            // ── 单键行:fillMaxWidth + weight(1f) ──
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The single key goes through `PanelKeyCell`, so gesture bindings and function-key
                // handling apply to it.
                singleKeyId?.let { PanelKeyCell(id = it, env = env, modifier = Modifier.weight(1f)) }
            }
        }

        // ── 中央：每行 = 主面板行，各行均分总高 ──
        Column(
            modifier = Modifier.weight(3.4f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The center rows are drawn like the plain-rows layout, each with an equal share of
            // the height.
            for (ids in layout.rows) {
                PanelRow(ids, env, Modifier.fillMaxWidth().weight(1f))
            }
        }

        // ── 右侧：每行取首个键，按行顺序追加 ────────────────────────
        Column(
            modifier = Modifier.weight(0.8f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first id of each right-hand entry is drawn; any further ids are ignored.
            for (ids in layout.right) {
                // Empty entries are skipped, so they take no slot and the remaining keys share the
                // height.
                ids.firstOrNull()?.let {
                    PanelKeyCell(id = it, env = env, modifier = Modifier.fillMaxWidth().weight(1f))
                }
            }
        }
    }
}

/**
 * 数字/符号面板的字符键：直接用 [KeyButton] 绘制。
 *
 * @param id 按键 id (如 "q"、"1")，用于查找手势配置
 * @param defaultLabel 手势未配置时显示的默认 label
 * @param keyString 短按发送给 onKeyPress 的字符
 * @param special 是否使用特殊键配色
 */
@Composable
fun PanelTextCell(
    id: String,
    defaultLabel: String,
    keyString: String,
    special: Boolean,
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
) {
    // 手势 gesture 配置：有非空 tap label 用它，否则默认 label
    val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
    // The label comes from the gesture's tap label, while the text sent is always `keyString`; a
    // custom label therefore does not change what is committed.
    val resolvedLabel = gesture?.tap?.label?.takeIf { it.isNotEmpty() } ?: defaultLabel

    // 颜色根据 special 分支：特殊键配色或普通键配色
    val backgroundColor = if (special) env.specialKeyBackgroundColor else env.keyBackgroundColor
    val textColor = if (special) env.specialKeyTextColor else env.keyTextColor
    val shadowEnabled = env.shadowEnabled
    val shadowElevation = env.shadowElevation
    val shadowShapeRadius = env.shadowShapeRadius
    // Text cells use the control font size, which is unspecified in the "number" section.
    val fontSize = env.ctrlFontSize

    // 短按时发送给 onKeyPress 的字符值
    val onTap = remember(env, keyString) { { env.onKeyPress(keyString) } }
    // 按下时通知 onKeyPressDown（若有）
    val onPress: () -> Unit = remember(env, keyString) { { env.onKeyPressDown?.invoke(keyString) } }

    // Colors, shadow and font come from the environment; only the label and the special-key choice
    // are decided here.
    KeyButton(
        label = resolvedLabel,
        onClick = onTap,
        backgroundColor = backgroundColor,
        textColor = textColor,
        modifier = modifier,
        fontSize = fontSize,
        onPressDown = onPress,
        shadowEnabled = shadowEnabled,
        shadowElevation = shadowElevation,
        shadowShapeRadius = shadowShapeRadius,
    )
}

/**
 * 数字/符号面板的返回键：逻辑是 `onKeyPress("abc")`。
 * 手势可配置 label，未配置时显示返回图标。
 */
@Composable
fun PanelBackCell(
    env: QwertyRowEnv,
    modifier: Modifier = Modifier,
    id: String = "back",
) {
    // The lookup is made under the given id ("back" by default) in the current section and ASCII
    // mode.
    val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
    val customLabel = gesture?.tap?.label?.takeIf { it.isNotEmpty() }

    // Both branches send "abc" on tap and on press-down; only the key's face differs.
    if (customLabel != null) {
        KeyButton(
            label = customLabel,
            onClick = { env.onKeyPress("abc") },
            backgroundColor = env.specialKeyBackgroundColor,
            textColor = env.specialKeyTextColor,
            modifier = modifier,
            fontSize = env.ctrlFontSize,
            onPressDown = { env.onKeyPressDown?.invoke("abc") },
            shadowEnabled = env.shadowEnabled,
            shadowElevation = env.shadowElevation,
            shadowShapeRadius = env.shadowShapeRadius,
        )
        // Returning here keeps the icon branch from also composing.
        return
    }

    // An auto-mirrored icon is flipped in right-to-left layouts.
    val arrowIcon = rememberVectorPainter(Icons.AutoMirrored.Filled.ArrowBack)
    // The icon uses the special text color as its tint and a localized content description.
    IconKeyButton(
        iconPainter = arrowIcon,
        onClick = { env.onKeyPress("abc") },
        backgroundColor = env.specialKeyBackgroundColor,
        iconTintColor = env.specialKeyTextColor,
        modifier = modifier,
        onPressDown = { env.onKeyPressDown?.invoke("abc") },
        shadowEnabled = env.shadowEnabled,
        shadowElevation = env.shadowElevation,
        shadowShapeRadius = env.shadowShapeRadius,
        contentDescription = tr(R.string.s_fanhuizimujianpan),
    )
}

// A key that draws a rounded, optionally shadowed pill with a centred label, darkens while pressed,
// and reports press and tap gestures.
@Composable
private fun OperatorPillarKey(id: String, onClick: () -> Unit, keyBackgroundColor: Color, keyTextColor: Color, modifier: Modifier = Modifier, onPressDown: (() -> Unit)? = null, isBandStart: Boolean = false, isBandEnd: Boolean = false, labelFontSize: TextUnit = 18.sp, shadowEnabled: Boolean = true, shadowElevation: Dp = 1.dp, shadowShapeRadius: Dp = 8.dp) {
    // Pressed state only changes the background alpha; it is not shared outside this key.
    val isPressed = remember { mutableStateOf(false) }
    // `pointerInput(Unit)` starts its gesture loop only once, so the handlers are read through
    // updated state to reach the latest lambdas.
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnPress = rememberUpdatedState(onPressDown)

    val keyCornerRadius = LocalKeyCornerRadius.current
    val topStartCorner = if (isBandStart) keyCornerRadius else 0.dp
    val topEndCorner = if (isBandStart) keyCornerRadius else 0.dp
    val bottomEndCorner = if (isBandEnd) keyCornerRadius else 0.dp
    val bottomStartCorner = if (isBandEnd) keyCornerRadius else 0.dp
    val shape = RoundedCornerShape(
        topStart = topStartCorner,
        topEnd = topEndCorner,
        bottomEnd = bottomEndCorner,
        bottomStart = bottomStartCorner
    )

    val density = LocalDensity.current
    // The shadow modifier is rebuilt only when one of its inputs changes; dp values are converted
    // to pixels with the current density.
    val pillarShadowModifier = remember(shadowEnabled, shadowElevation, shadowShapeRadius, density, keyBackgroundColor) {
        if (shadowEnabled) {
            val elevationPx = with(density) { shadowElevation.toPx() }
            val shapeRadiusPx = with(density) { shadowShapeRadius.toPx() }
            // The shadow color is derived from the key's background color.
            val shadowColor = crispShadowColor(keyBackgroundColor)
            Modifier.drawBehind {
                drawPillarShadow(shadowColor, elevationPx, shapeRadiusPx, this)
            }
        } else {
            Modifier
        }
    }

    // The shadow is applied before `clip`, so it can draw outside the clipped key shape. The
    // pressed background is 70% alpha of the normal one.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(pillarShadowModifier)
            .clip(shape)
            .background(if (isPressed.value) keyBackgroundColor.copy(alpha = 0.7f) else keyBackgroundColor)
            .pointerInput(Unit) {
                // On press: mark pressed, fire the press-down callback, wait until release or
                // cancel, then clear the mark. `onTap` fires only for a completed tap, after the
                // press handler has begun.
                detectTapGestures(
                    onPress = {
                        isPressed.value = true
                        currentOnPress.value?.invoke()
                        tryAwaitRelease()
                        isPressed.value = false
                    },
                    onTap = { currentOnClick.value() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // The label is the raw id in the key font.
        Text(
            text = id,
            modifier = Modifier.padding(vertical = 2.dp),
            color = keyTextColor,
            fontSize = labelFontSize,
            fontWeight = FontWeight.Normal,
            fontFamily = AppFonts.keyFontFamily
        )
    }
}

// Paints the rounded rectangle behind a key (an operator pillar key, too), shifted down by the given offset.
internal fun drawPillarShadow(
    shadowColor: Color,
    shadowOffsetY: Float,
    shadowRadius: Float,
    scope: DrawScope
) {
    with(scope) {
        // The shadow is the full key size shifted down by the offset, so only a strip of that
        // height shows below the key. For example, a 1dp elevation at density 3 shows 3px. Its
        // corners use one radius for all four corners.
        drawRoundRect(
            color = shadowColor,
            topLeft = Offset(0f, shadowOffsetY),
            size = size,
            cornerRadius = CornerRadius(shadowRadius)
        )
    }
}

/** A landscape split's halves of [row]: the left one takes the middle key of an odd row. */
internal fun splitRowForLandscape(row: List<String>): Pair<List<String>, List<String>> =
    row.take((row.size + 1) / 2) to row.drop((row.size + 1) / 2)

/** The toolbar parts a tablet shows beside a panel; the panel itself draws none of them. */
class TabletSideToolbarParts

/** The panel settings read where no Context is at hand; [load] takes them from SettingsPreferences. */
object IMESettings {
    /**
     * Defaults apply until `load` runs: split layout on and back key on the right.
     */
    var splitLayoutEnabled = true
        private set
    var backKeyOnLeft = false
        private set

    /**
     * Both flags are read from `SettingsPreferences` at once; values in use change only when this
     * is called again.
     */
    fun load(ctx: Context) {
        splitLayoutEnabled = SettingsPreferences.isSplitLayoutEnabled(ctx)
        backKeyOnLeft = SettingsPreferences.isBackKeyOnLeft(ctx)
    }
}
