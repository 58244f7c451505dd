/*
 * Draws the expanded candidate page: a left rail of pinyin options or quick symbols above a
 * single-character filter key, a scrolling list of candidate rows followed by association words,
 * and a right rail with delete, page up, page down and enter keys. Taps go to the nullable
 * handlers in CandidatePageCallbacks, and colours, widths and insets come from CandidatePageState.
 * The list's LazyListState and measured viewport height are shared by the page keys and the
 * optional pageScrollEvents flow, and both call scrollPage to move one viewport. FlexRow wraps
 * each row's items by natural width, spreads leftover width evenly and centres divider markers in
 * the gaps.
 */
package com.melrorio.xime.ui.keyboard

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.ui.isTablet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * 候选展开页：左侧符号/拼音栏、中间候选列表、右侧退格/翻页/回车功能栏。
 */
@Composable
fun CandidatePage(
    state: CandidatePageState,
    callbacks: CandidatePageCallbacks,
    modifier: Modifier = Modifier,
    pageScrollEvents: Flow<Int>? = null,
    onHapticFeedback: (() -> Unit)? = null,
) {
    // BoxWithConstraints exposes maxWidth, so the choices below follow the space this page is
    // given rather than the screen size. isWide switches the default rail widths, the right rail's
    // flexible key mode and the height of the bottom spacer.
    BoxWithConstraints(modifier = modifier) {
        val isWide = maxWidth >= WIDE_CONTAINER_WIDTH
        // 侧栏默认宽度：宽屏与常规屏各有取值
        val leftRailWidth = if (isWide) 48.dp else 40.dp
        // Wide containers get the wider left rail (48dp vs 40dp) but the narrower right rail (40dp
        // vs 46dp). These defaults apply only when the state's leftRailWidthDp or rightRailWidthDp
        // is not positive.
        val rightRailWidth = if (isWide) 40.dp else 46.dp

        // 未指定按键底色时，以文字色的低透明度代替
        val keyBg =
            if (state.keyBackgroundColor == Color.Unspecified) state.textColor.copy(alpha = 0.12f) else state.keyBackgroundColor
        // One translucent tint of the text colour is used for the vertical separator, the
        // horizontal band above the association words and every FlexRow divider.
        val dividerColor = state.textColor.copy(alpha = 0.12f)

        // 左侧分页栏数据
        val railSymbols =
            state.railSymbols.ifEmpty { QUICK_SYMBOLS }
        // Priority order: pinyin options when present, otherwise the state's rail symbols,
        // otherwise QUICK_SYMBOLS. The rail therefore always has entries.
        val railItems =
            state.railPinyinOptions.ifEmpty { railSymbols }
        // Decides what a tap on a rail entry does. In pinyin mode it reports the entry's index
        // through onRailPinyinSelect; otherwise it commits the symbol text through onCommitText.
        val isPinyinRail = state.railPinyinOptions.isNotEmpty()

        val density = LocalDensity.current

        // 侧栏阴影：在背景下方按偏移绘制圆角矩形
        val railShadowEnabled = state.railShadowEnabled
        val railShadowElevationDp = state.railShadowElevationDp
        val railShadowRadiusDp = state.railShadowRadiusDp
        // Remembered against the three shadow settings, density and keyBg, so the drawBehind
        // lambda and its pixel values are rebuilt only when one of them changes. This modifier
        // sits ahead of clip in the rail's chain, so the rounded rect it draws is not cut by that
        // clip and shows as a band below the rail, as tall as the elevation offset.
        val railShadowModifier = remember(railShadowEnabled, railShadowElevationDp, railShadowRadiusDp, density, keyBg) {
            if (state.railShadowEnabled) {
                // Elevation becomes a pure downward offset. For example, 2dp at density 3 gives
                // offsetPx 6, so a copy of the rail shape is drawn 6px lower with no horizontal
                // shift and no blur.
                val offsetPx = with(density) { state.railShadowElevationDp.dp.toPx() }
                val cornerPx = with(density) { state.railShadowRadiusDp.dp.toPx() }
                val shadowColor = crispShadowColor(keyBg)
                Modifier.drawBehind {
                    drawRoundRect(
                        color = shadowColor,
                        topLeft = Offset(0f, offsetPx),
                        size = size,
                        cornerRadius = CornerRadius(cornerPx, cornerPx),
                    )
                }
            } else {
                // With the shadow off, a bare Modifier is returned, so .then(railShadowModifier)
                // adds nothing to the chain.
                Modifier
            }
        }

        // 候选区域滚动状态，供分页按钮感知上下可滚动方向
        val listState = rememberLazyListState()
        // Height of the candidate list in pixels, written by its onSizeChanged. It stays 0 until
        // the first measure, and scrollPage ignores requests while it is 0.
        var viewportHeightPx by remember { mutableIntStateOf(0) }
        val scrollScope = rememberCoroutineScope()
        // 候选内容变化时回到顶部
        LaunchedEffect(state.candidateRows.hashCode()) {
            // Keyed on the hash of candidateRows, so the effect restarts and jumps to the first
            // item whenever the rows hash differently. A row list with an equal hash keeps the
            // current scroll position.
            listState.scrollToItem(0)
        }

        // Keyed on the flow instance, so supplying a new flow cancels the old collector. Each
        // emitted value becomes the direction multiplier for scrollPage: 1 pages down and -1 pages
        // up. Because viewportHeightPx is a state delegate, each event reads the latest measured
        // height.
        LaunchedEffect(pageScrollEvents) {
            pageScrollEvents?.collect { direction ->
                scrollPage(scrollScope, viewportHeightPx, listState, direction)
            }
        }

        // The content row takes all the height left over after the bottom spacer at the end of
        // this column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(state.backgroundColor),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // 内容区域：有 T9Rail 时，行区域延伸到容器边缘，对齐键盘横向位置
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = if (state.leftRailWidthDp > 0) keyboardSidePaddingDp(isTablet()).dp else 4.dp,
                        end = if (state.leftRailWidthDp > 0)
                            keyboardSidePaddingDp(isTablet()).dp else if (state.rightRailWidthDp > 0) 4.dp else 8.dp,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // 左侧分页栏
                Column(
                    modifier = Modifier
                        .then(
                            if (state.leftRailWidthDp > 0) {
                                // A positive leftRailWidthDp selects explicit-width mode. The rail
                                // then has no start padding and no top inset, and uses
                                // leftRailBottomInsetDp at the bottom. The default mode uses
                                // leftRailInsetDp at top and bottom, plus 4dp of start padding.
                                Modifier.width(state.leftRailWidthDp.dp)
                                    .fillMaxHeight()
                            } else {
                                Modifier.width(leftRailWidth)
                                    .fillMaxHeight()
                            },
                        )
                        .padding(
                            start = if (state.leftRailWidthDp > 0) 0.dp else 4.dp,
                        )
                        .padding(
                            top = if (state.leftRailWidthDp > 0) 0.dp else state.leftRailInsetDp.dp,
                            bottom = if (state.leftRailWidthDp > 0) state.leftRailBottomInsetDp.dp else state.leftRailInsetDp.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 符号/拼音栏：权重 3，下方筛选键权重 1
                    var railHeightPx by remember { mutableIntStateOf(0) }
                    // With weight 3 against the filter key's weight 1, this box gets three
                    // quarters of the rail height left after the 4dp gap. Its measured height,
                    // railHeightPx, sets the per-item height when the list scrolls.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(3f)
                            .padding(horizontal = state.leftRailInsetXDp.dp, vertical = state.leftRailInsetYDp.dp)
                            .then(railShadowModifier)
                            .clip(RoundedCornerShape(LocalKeyCornerRadius.current))
                            .background(keyBg)
                            .onSizeChanged { railHeightPx = it.height },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Up to four entries each take weight 1, so three entries split the box
                        // into thirds. From five entries on, a LazyColumn is used so the extra
                        // entries can scroll.
                        if (railItems.size <= 4) {
                            // 4 个以内：加权等分填满，无滚动
                            railItems.forEachIndexed { index, sym ->
                                val onClick: () -> Unit = {
                                    if (isPinyinRail) {
                                        // The index passed is the position in railItems, which in
                                        // pinyin mode is the position in railPinyinOptions.
                                        callbacks.onRailPinyinSelect?.invoke(index)
                                    } else {
                                        callbacks.onCommitText?.invoke(sym)
                                    }
                                }

                                // The selection highlight appears only in pinyin mode, and only on
                                // the entry whose index equals railSelectedPinyinIndex.
                                CandidateRailSymbolKey(
                                    text = sym,
                                    onClick = onClick,
                                    keyBg = keyBg,
                                    textColor = state.textColor,
                                    modifier = Modifier.weight(1f),
                                    isSelected = isPinyinRail && index == state.railSelectedPinyinIndex,
                                    accentColor = state.railAccentColor,
                                    isPinyin = isPinyinRail,
                                )
                            }
                        } else {
                            // 超 4 个：LazyColumn 列表，首屏恰好 4 个均分，超出可滑动
                            val perItemHeight =
                                with(LocalDensity.current) {
                                    (railHeightPx / 4).coerceAtLeast(
                                        1,
                                    ).toDp()
                                }
                            // Each row is a quarter of the measured box height, so exactly four
                            // rows fill the visible area: a 200px box gives 50px rows. Before the
                            // first measure railHeightPx is 0, and coerceAtLeast keeps each row at
                            // 1px rather than 0.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // Uses the same tap routing as the fixed branch; each item lambda
                                // captures its own index and symbol.
                                itemsIndexed(railItems) { index, sym ->
                                    CandidateRailSymbolKey(
                                        text = sym,
                                        onClick = {
                                            if (isPinyinRail) {
                                                callbacks.onRailPinyinSelect?.invoke(index)
                                            } else {
                                                callbacks.onCommitText?.invoke(sym)
                                            }
                                        },
                                        keyBg = keyBg,
                                        textColor = state.textColor,
                                        modifier = Modifier.height(perItemHeight),
                                        isSelected = isPinyinRail && index == state.railSelectedPinyinIndex,
                                        accentColor = state.railAccentColor,
                                        isPinyin = isPinyinRail,
                                    )
                                }
                            }
                        }
                    }
                    // 过滤按钮：flex 1
                    RailKey(
                        onClick = { callbacks.onToggleSingleCharFilter?.invoke() },
                        keyBg = if (state.singleCharFilter) state.textColor.copy(alpha = 0.28f) else keyBg,
                        modifier = Modifier
                            .padding(horizontal = state.leftRailInsetXDp.dp, vertical = state.leftRailInsetYDp.dp)
                            .weight(1f),
                    ) {
                        // The label follows singleCharFilter. While the filter is on, the key
                        // background darkens to 28% text-colour alpha.
                        Text(
                            text = if (state.singleCharFilter) tr(R.string.s_danzi) else tr(R.string.s_houxuan),
                            color = state.textColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1,
                        )
                    }
                }

                // 竖直分隔线
                Spacer(Modifier.width(6.dp))
                // A 1dp full-height separator between the left rail and the candidate list, with a
                // 6dp spacer on its left and an 8dp spacer on its right.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(dividerColor),
                )
                Spacer(Modifier.width(8.dp))

                // Takes all the width not used by the rails and spacers. Its size callback updates
                // viewportHeightPx, which is the page distance for both page keys and for
                // pageScrollEvents. Its listState also decides whether those keys are enabled.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .onSizeChanged { viewportHeightPx = it.height },
                    state = listState,
                    contentPadding = PaddingValues(vertical = 6.dp),
                ) {
                    // Each element of candidateRows is one row of entries. The item key is the
                    // globalIndex of the row's first entry. Every row must therefore be non-empty,
                    // because first() throws otherwise, and those first indices must differ
                    // between rows, because LazyColumn rejects duplicate keys.
                    itemsIndexed(
                        state.candidateRows,
                        key = { _, row -> row.first().globalIndex },
                    ) { _, row ->
                        FlexRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalSpacing = 6.dp,
                            verticalSpacing = 6.dp,
                        ) {
                            // A divider is emitted before every entry except the first. FlexRow
                            // pairs it with the preceding entry and draws it only if both entries
                            // land on the same line.
                            row.forEachIndexed { index, entry ->
                                if (index > 0) {
                                    FlexRowDivider(dividerColor)
                                }
                                // A tap reports the whole entry to onCandidateClick; no long-press
                                // handler is passed here.
                                CandidatePageItem(
                                    entry = entry,
                                    onClick = { callbacks.onCandidateClick?.invoke(entry) },
                                    textColor = state.textColor,
                                )
                            }
                        }
                    }

                    // 联想词区域：放到候选词之后滚动显示。
                    if (state.associationCandidates.isNotEmpty()) {
                        // The association block is one lazy item with a fixed string key, which
                        // cannot collide with the integer globalIndex keys of the candidate rows.
                        // It scrolls after the last row and is left out entirely when there are no
                        // association candidates.
                        item(key = "assoc") {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // 分隔空间 + 横向分隔带
                                Spacer(Modifier.height(8.dp))
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(1.dp)
                                        .background(dividerColor),
                                )
                                // 联想词 FlexRow，支持 item 自适应宽度分布
                                FlexRow(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalSpacing = 6.dp,
                                    verticalSpacing = 6.dp,
                                ) {
                                    // Each association string is wrapped in a CandidateEntry for
                                    // display, but a tap reports its position in
                                    // associationCandidates through onAssociationSelect rather
                                    // than the entry itself.
                                    state.associationCandidates.forEachIndexed { index, candidate ->
                                        // item 间的竖向分隔线，在 FlexRow 内以 layoutId 标记，
                                        // 由自定义 measure 统一定位到 hSpace 空隙中心
                                        if (index > 0) {
                                            FlexRowDivider(dividerColor)
                                        }
                                        CandidatePageItem(
                                            entry = CandidateEntry(candidate),
                                            onClick = { callbacks.onAssociationSelect?.invoke(index) },
                                            textColor = state.textColor,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.width(8.dp))
                // 右侧功能栏：退格、上一页、下一页、回车
                // 宽屏、等分设置或指定了右栏宽度时按权重等分；否则为居中的固定尺寸按键
                val rightRailFlexible = isWide || state.rightRailEqualSplit
                val hasRightRailWidth = state.rightRailWidthDp > 0
                // Fixed mode applies only when the container is narrow, equal split is off and no
                // right rail width is set. In that mode each key is a 46dp square and the column
                // centres the four keys with 10dp gaps. Otherwise each key takes weight 1 and the
                // left rail's insets, so the four keys share the column height with 4dp gaps.
                val keyModifier = if (!rightRailFlexible && !hasRightRailWidth) {
                    Modifier.size(46.dp)
                } else {
                    Modifier
                        .padding(horizontal = state.leftRailInsetXDp.dp, vertical = state.leftRailInsetYDp.dp)
                        .weight(1f)
                }
                // As on the left, a positive rightRailWidthDp removes the top padding and uses
                // leftRailBottomInsetDp at the bottom, so both rails end at the same inset. The
                // default mode pads 6dp at top and bottom.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(
                            if (state.rightRailWidthDp > 0) state.rightRailWidthDp.dp else rightRailWidth,
                        )
                        .padding(
                            top = if (state.rightRailWidthDp > 0) 0.dp else 6.dp,
                            bottom = if (state.rightRailWidthDp > 0) state.leftRailBottomInsetDp.dp else 6.dp,
                        ),
                    verticalArrangement = if (!rightRailFlexible && !hasRightRailWidth) {
                        Arrangement.spacedBy(10.dp, Alignment.CenterVertically)
                    } else {
                        Arrangement.spacedBy(4.dp)
                    },
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Delete and Enter are enabled only when their callbacks are non-null. RailKey
                    // draws a disabled key at 40% background alpha.
                    RailKey(
                        onClick = { callbacks.onDelete?.invoke() },
                        keyBg = keyBg,
                        modifier = keyModifier,
                        enabled = callbacks.onDelete != null,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Backspace,
                            contentDescription = tr(R.string.s_tuige),
                            tint = state.textColor,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    // 上一页按钮
                    val canScrollBack = listState.canScrollBackward
                    // Enabled only while the list can scroll back. On a tap, the haptic callback
                    // runs first, then the list scrolls one viewport up (direction -1). While
                    // disabled, the icon is also dimmed to 30% alpha.
                    RailKey(
                        onClick = {
                            onHapticFeedback?.invoke()
                            scrollPage(scrollScope, viewportHeightPx, listState, -1)
                        },
                        keyBg = keyBg,
                        modifier = keyModifier,
                        enabled = canScrollBack,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowUp,
                            contentDescription = tr(R.string.s_shangyiye),
                            tint = if (canScrollBack) state.textColor else state.textColor.copy(
                                alpha = 0.3f,
                            ),
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    // 下一页按钮
                    val canScrollForward = listState.canScrollForward
                    // Mirrors the up key: it is enabled by canScrollForward and scrolls one
                    // viewport down (direction 1).
                    RailKey(
                        onClick = {
                            onHapticFeedback?.invoke()
                            scrollPage(scrollScope, viewportHeightPx, listState, 1)
                        },
                        keyBg = keyBg,
                        modifier = keyModifier,
                        enabled = canScrollForward,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = tr(R.string.s_xiayiye),
                            tint = if (canScrollForward) state.textColor else state.textColor.copy(
                                alpha = 0.3f,
                            ),
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    RailKey(
                        onClick = { callbacks.onEnter?.invoke() },
                        keyBg = keyBg,
                        modifier = keyModifier,
                        enabled = callbacks.onEnter != null,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardReturn,
                            contentDescription = tr(R.string.s_huiche),
                            tint = state.textColor,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
            // Gap below the content row: a fixed 15dp on wide containers, otherwise the state's
            // bottomPaddingDp.
            Spacer(Modifier.height(if (isWide) 15.dp else state.bottomPaddingDp.dp))
        }
    }
}

/**
 * Fallback rail contents, used when the state supplies neither pinyin options nor rail symbols.
 */
private val QUICK_SYMBOLS = listOf("？", "！", "……", "~")

/**
 * One tappable candidate cell. It shows the candidate text at 18sp and an optional comment at 11sp
 * and half alpha, all on one line that ends in an ellipsis when cut off. Inside FlexRow the cell
 * is measured at an exact width, and the text is centred within it.
 */
@Composable
private fun CandidatePageItem(
    entry: CandidateEntry,
    onClick: () -> Unit,
    textColor: Color,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    // 按 (textColor, text, comment) 缓存 AnnotatedString，重组时跳过重复构造
    val displayComment = entry.comment.replace("~", "")
    val annotated = remember(textColor, entry.text, displayComment) {
        buildAnnotatedString {
            pushStyle(SpanStyle(color = textColor, fontSize = 18.sp, fontFamily = AppFonts.candidateFontFamily))
            append(entry.text)
            pop()
            // After every "~" is removed, the comment may be empty; a comment of just "~" is one
            // case. Then neither the separating space nor the smaller, dimmer span is appended.
            if (displayComment.isNotEmpty()) {
                pushStyle(SpanStyle(color = textColor.copy(alpha = 0.5f), fontSize = 11.sp, fontFamily = AppFonts.commentFontFamily))
                append(" ")
                append(displayComment)
                pop()
            }
        }
    }
    // The press state collected from this source drives the 12% text-colour highlight while the
    // cell is held. The same source is handed to tolerantClick.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (isPressed) textColor.copy(alpha = 0.12f) else androidx.compose.ui.graphics.Color.Transparent)
                .tolerantClick(
                    true,
                    false,
                    interactionSource = interactionSource,
                    onLongClick = onLongClick,
                    onClick = onClick,
                )
                .padding(horizontal = 4.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = annotated,
            style = TextStyle(fontWeight = FontWeight.Normal),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * item 间的浅色竖向分隔线，用 layoutId 标记让 [FlexRow] 的自定义 measure 识别并
 * 跳过常规流排列，改为把它精确定位到所在间隙（hSpace 空隙）的水平中心。
 * 分隔线高度约为 item 行高的 60%，竖向居中。
 */
private const val FLEX_ROW_DIVIDER_ID = "flex_row_divider"

// FlexRow 测量耗时日志开关
private const val debugPerfLogging = true

/**
 * 一种"item 间分隔线"渲染 layout，配合 FlexRow 自定义 measure 使用。
 * 宽度固定 1dp，高度随行变化（自定义 measure 中拿 item 行高 * 0.6 决定）。
 */
@Composable
private fun FlexRowDivider(color: Color) {
    // A 1dp-wide coloured box with no height of its own. FlexRow measures it with a fixed height
    // constraint, and that constraint sets its height.
    Box(
        modifier = Modifier
            .layoutId(FLEX_ROW_DIVIDER_ID)
            .width(1.dp)
            .background(color),
    )
}

/**
 * Flex 行布局：将一组 children 按 item **自然宽度**（maxIntrinsicWidth）
 * 流式装入行，行内 width 满容器后折到下一行。每行 item 宽度计算：
 *   slack = max(0, maxWidth - Σ自然宽度 - (count-1) * horizontalSpacing)
 *   base = slack / count  （不足整除时靠前的 item 多 1px）
 *   item_i 实际宽度 = min(自然宽度_i + base + (i<slack%count ? 1 : 0), maxWidth)
 *
 * 带 [FLEX_ROW_DIVIDER_ID] 的占位子节点不参与装行，而是定位到对应间隙中央 ——
 * 详见 FlexRowDivider 注释。
 */
@Composable
private fun FlexRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 0.dp,
    verticalSpacing: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    // The policy object is remembered per spacing pair, so Layout keeps the same instance across
    // recompositions until a spacing changes. Measuring takes two passes: natural widths decide
    // the line breaks, then each item is measured at its final exact width.
    val policy = remember(horizontalSpacing, verticalSpacing) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // With no children the layout is 0×0.
                if (measurables.isEmpty()) return layout(0, 0) {}
                // unbounded width 退化为线性横排
                if (constraints.maxWidth == Constraints.Infinity) {
                    // Without a width bound there is nothing to wrap against. Dividers are
                    // dropped, the items are placed side by side at their measured widths with no
                    // spacing, and the height is that of the tallest item.
                    val itemMeasurables = measurables.filter {
                        it.layoutId != FLEX_ROW_DIVIDER_ID
                    }
                    val placeables = itemMeasurables.map { it.measure(constraints) }
                    val width = placeables.sumOf { it.width }
                    val height = placeables.maxOf { it.height }
                    return layout(width, height) {
                        var x = 0
                        placeables.forEach { p ->
                            p.placeRelative(x, 0)
                            x += p.width
                        }
                    }
                }

                // Spacing is converted to whole pixels once, so every gap in a row has the same
                // integer width.
                val hSpace = horizontalSpacing.roundToPx()
                val vSpace = verticalSpacing.roundToPx()
                val maxW = constraints.maxWidth

                // 阶段标记，便于事后从日志定位性能瓶颈
                val perfT0 = android.os.SystemClock.elapsedRealtime()

                // 拆分：项 vs 分隔线占位节点。每个分隔线记住它是哪个 item 的"前一项"
                // 的尾巴（即 divider 紧跟在 itemIdx=k 之后 → 它属于第 (k, k+1) 间隙）。
                val itemMeasurables = ArrayList<Measurable>()
                // Keyed by the index of the item that precedes each divider. A divider that comes
                // before any item has no predecessor and is dropped. If two dividers follow the
                // same item, the later one replaces the earlier.
                val dividerOf = HashMap<Int, Measurable>() // itemIdx -> divider measurable
                measurables.forEach { m ->
                    if (m.layoutId == FLEX_ROW_DIVIDER_ID) {
                        if (itemMeasurables.isNotEmpty()) {
                            dividerOf[itemMeasurables.lastIndex] = m
                        }
                    } else {
                        itemMeasurables.add(m)
                    }
                }

                // 第 1 遍：自然宽度测量
                val naturalWidths = itemMeasurables.map {
                    // The width each item would take with no limit, used as its natural width for
                    // packing. Nothing is placed yet.
                    it.maxIntrinsicWidth(Int.MAX_VALUE)
                }

                // 装行策略：用自然宽度累加，超出 maxW 折行
                val rows = ArrayList<List<Int>>()
                var current = ArrayList<Int>()
                var accW = 0
                // Greedy packing: each item joins the current row unless that would exceed maxW.
                // With maxW 300, hSpace 6 and widths 100, 120, 90: 100 fits, then 100+6+120=226
                // fits, then 226+6+90=322 overflows, giving rows [0,1] and [2]. An item wider than
                // maxW still gets its own row, since the first item of a row is always accepted.
                naturalWidths.forEachIndexed { i, w ->
                    val newAcc = if (current.isEmpty()) w else accW + hSpace + w
                    if (current.isNotEmpty() && newAcc > maxW) {
                        rows.add(current)
                        current = ArrayList()
                        accW = 0
                    }
                    current.add(i)
                    accW = if (current.size == 1) w else accW + hSpace + w
                }
                // Adds the final row, which the loop itself never closes.
                if (current.isNotEmpty()) rows.add(current)

                // 第 2 遍：每行按 slack 平均分配宽度后真实测量
                val rowPlaceables = ArrayList<List<Triple<Placeable, Int, Int>>>()
                val rowHeights = ArrayList<Int>()

                for (row in rows) {
                    val rowNaturals = row.map { naturalWidths[it] }
                    val naturalSum = rowNaturals.sum()
                    val rowSpacing = hSpace * (row.size - 1)
                    // Continuing the example, row [0,1] has naturals summing to 220 and one 6px
                    // gap, so slack is 74, base is 37 and remainder is 0. That gives widths 137
                    // and 157, which fill exactly 300 with the gap. Row [2] alone gets slack 210
                    // and width 300. A row already wider than maxW gets slack 0.
                    val slack = (maxW - naturalSum - rowSpacing).coerceAtLeast(0)
                    val base = slack / row.size
                    // The remainder goes out one pixel at a time, starting with the leftmost
                    // items. For example, slack 75 across two items gives 38 and 37.
                    val remainder = slack % row.size

                    val rowPlaced = row.mapIndexed { i, itemIdx ->
                        val w = (rowNaturals[i] + base + if (i < remainder) 1 else 0)
                            .coerceAtMost(maxW)
                        // Measured at an exact width, so the item fills its share. Its height is
                        // free up to the parent's maximum.
                        val p = itemMeasurables[itemIdx].measure(
                            Constraints(minWidth = w, maxWidth = w, minHeight = 0, maxHeight = constraints.maxHeight),
                        )
                        itemIdx to p
                    }
                    // The row height is that of the tallest item; shorter items are centred using
                    // dy below.
                    val rowH = rowPlaced.maxOf { it.second.height }

                    // 分隔线只放在同一行内相邻两项之间；行尾 item 后的分隔线不绘制。
                    val rowEntries = ArrayList<Triple<Placeable, Int, Int>>()
                    var x = 0
                    rowPlaced.forEachIndexed { localI, (itemIdx, p) ->
                        val dy = (rowH - p.height) / 2
                        rowEntries.add(Triple(p, x, dy))
                        x += p.width
                        // 当前 item 与下一项之间：直接在 x 后追加间距，并按 dividerOf 放置分隔线。
                        // 注意：dividerOf[itemIdx] 表示该分隔线放在第 (itemIdx, itemIdx+1) 间隙，
                        // 即 itemIdx 与下一 item 之间。
                        if (localI < rowPlaced.lastIndex) {
                            // Only gaps inside a row reach this point, because the row's last item
                            // is excluded. A divider belonging to a row's last item is therefore
                            // neither measured nor placed, and nothing shows at a line break.
                            dividerOf[itemIdx]?.let { div ->
                                val divH = (rowH * 0.6f).toInt().coerceAtLeast(1)
                                val divP = div.measure(
                                    Constraints(
                                        minHeight = divH,
                                        maxHeight = divH,
                                    ),
                                )
                                // Centres the divider in the gap that starts at x. With a 12px gap
                                // and a 2px divider, it sits 5px after the item's right edge.
                                val divX = x + ((hSpace - divP.width) / 2)
                                val divY = (rowH - divH) / 2
                                rowEntries.add(Triple(divP, divX, divY))
                            }
                            // Advances past the gap whether or not a divider was placed in it.
                            x += hSpace
                        }
                    }

                    rowPlaceables.add(rowEntries)
                    rowHeights.add(rowH)
                }

                // Sum of the row heights, plus one vSpace between each pair of rows. coerceAtLeast
                // covers the zero-row case, which occurs when every child is a divider and gives a
                // height of 0.
                val totalHeight = rowHeights.sum() + (rowHeights.size - 1).coerceAtLeast(0) * vSpace
                val perfCost = android.os.SystemClock.elapsedRealtime() - perfT0
                // Logs only the measure passes that take longer than 3ms, with the counts of items
                // and rows.
                if (debugPerfLogging && perfCost > 3) {
                    Log.d(
                        "CandidatePerf",
                        "FlexRow measure: items=${itemMeasurables.size} rows=${rows.size} cost=${perfCost}ms",
                    )
                }

                // The reported width is always maxW, even when a row is narrower. y advances by
                // each row's height plus vSpace.
                return layout(maxW, totalHeight) {
                    var y = 0
                    rowPlaceables.forEachIndexed { rowIdx, rowEntries ->
                        rowEntries.forEach { (p, dx, dy) ->
                            p.placeRelative(dx, y + dy)
                        }
                        y += rowHeights[rowIdx] + vSpace
                    }
                }
            }
        }
    }
    // Every child emitted by content, FlexRowDivider markers included, reaches the policy as a
    // measurable in emission order. The divider pairing depends on that order.
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

/** 左侧栏中的符号 / 拼音键；选中时以强调色（未指定时用文字色）的圆角底块显示。 */
@Composable
private fun CandidateRailSymbolKey(
    text: String,
    onClick: () -> Unit,
    keyBg: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
    accentColor: Color = Color.Unspecified,
    isPinyin: Boolean = false,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val selColor = if (accentColor != Color.Unspecified) accentColor else textColor
    // The cell fills the width it is given. While pressed, it shows the key background at 70%
    // alpha behind the label; otherwise it stays transparent over the rail's own background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (isPressed) keyBg.copy(alpha = 0.7f) else Color.Transparent,
            )
            .tolerantClick(
                true,
                false,
                interactionSource = interactionSource,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A selected entry gets a padded pill at 20% of the selection colour and medium weight at
        // 13sp. An unselected entry uses 13sp for pinyin and 16sp for symbols.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .background(selColor.copy(alpha = 0.20f))
                    .padding(horizontal = 3.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = text,
                    color = selColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = AppFonts.candidateFontFamily,
                    maxLines = 1,
                )
            }
        } else {
            Text(
                text = text,
                color = textColor,
                fontSize = if (isPinyin) 13.sp else 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.candidateFontFamily,
                maxLines = 1,
            )
        }
    }
}

/**
 * A rounded rail key that fills the width it is given and centres its content. The corner radius
 * defaults to LocalKeyCornerRadius.
 */
@Composable
private fun RailKey(
    onClick: () -> Unit,
    keyBg: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cornerRadius: androidx.compose.ui.unit.Dp = LocalKeyCornerRadius.current,
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerRadius))
                .background(
                    when {
                        // Background priority: a disabled key shows 40% alpha even while pressed,
                        // a pressed enabled key shows 70%, and otherwise the full key background
                        // shows. The enabled flag is also passed to tolerantClick.
                        !enabled -> keyBg.copy(alpha = 0.4f)
                        isPressed -> keyBg.copy(alpha = 0.7f)
                        else -> keyBg
                    },
                )
                .tolerantClick(
                    enabled,
                    false,
                    interactionSource = interactionSource,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** 按视口高度向上（-1）或向下（1）整页滚动候选列表；视口尚未测量时不滚动。 */
private fun scrollPage(
    scrollScope: CoroutineScope,
    viewportHeightPx: Int,
    listState: LazyListState,
    direction: Int,
) {
    if (viewportHeightPx > 0) {
        // The scroll distance is one viewport: with a 600px viewport, direction -1 animates by
        // -600px. Each call launches its own animation in scrollScope.
        scrollScope.launch {
            listState.animateScrollBy(viewportHeightPx * direction.toFloat())
        }
    }
}
