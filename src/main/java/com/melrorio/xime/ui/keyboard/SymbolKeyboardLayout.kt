/*
 * Draws the symbol keyboard panel: a top bar with a back button, a horizontally paged grid with
 * one page per symbol category, and a bottom row of category tabs next to a delete key. The pager
 * and the tabs share one pager state, so swiping a page moves the tab highlight and tapping a tab
 * animates the pager to that page. A tapped symbol is first written to the recent-usage store
 * under "recent_symbols" and then passed to onSelect. The delete key reports the literal string
 * "delete" through the same onSelect callback and is not recorded as recent. Key corner radius is
 * set here once and read by the button and tab composables through LocalKeyCornerRadius.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.data.RecentUsageStore
import com.melrorio.xime.data.SymbolCategory
import com.melrorio.xime.data.SymbolData
import com.melrorio.xime.i18n.localizeData
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.ui.isTablet
import kotlinx.coroutines.launch

/**
 * 符号键盘布局
 *
 * 布局结构：
 * ┌─────────────────────────────┐
 * │ [←]                         │  <- 返回键
 * ├─────────────────────────────┤
 * │ （符号网格）                 │  <- 符号网格（列数随宽度自适应）
 * │                             │  <- 可滑动
 * ├─────────────────────────────┤
 * │ 分类 Tabs ...          [删除]│  <- 分类 Tabs（横向）+ 删除键
 * └─────────────────────────────┘
 */
@Composable
fun SymbolKeyboardLayout(
    onSelect: (String) -> Unit,              // 选择符号
    onBack: () -> Unit,                      // 返回
    backgroundColor: Color,                  // 键盘背景色
    textColor: Color,                        // 文字/图标颜色
    accentColor: Color,                      // 选中分类 Tab 的背景色
    keyBgColor: Color,                       // 符号按钮背景
    specialKeyBgColor: Color = keyBgColor,   // 功能键背景（默认同 keyBgColor）
    specialKeyTextColor: Color = textColor,  // 功能键文字（默认同 textColor）
    bottomPaddingDp: Int = 0,                // 底部额外间距（dp）
    modifier: Modifier = Modifier,
    onHapticFeedback: (() -> Unit)? = null,
) {
    // Passed to panelOuterPadding below together with the width check, so padding depends on both
    // device type and container width.
    val keyboardIsTablet = isTablet()

    // 显示分类：最近使用（动态）+ 原始分类
    val context = LocalContext.current
    // Reads the same store key that the symbol click handler writes to, so symbols recorded
    // earlier appear on the first page.
    val recentSymbols = remember { RecentUsageStore.get(context, "recent_symbols") }
    // Both remembers have no keys, so the recent lookup and the category list are built once while
    // this layout stays composed. The recent category is always index 0, followed by the fixed
    // SymbolData categories.
    val displayCategories = remember {
        // The recent category's name comes from a string resource and is later passed through
        // localizeData like every other tab name.
        listOf(SymbolCategory(tr(R.string.s_zuijinshiyong), "recentSymbols", recentSymbols)) +
            SymbolData.categories
    }

    // 符号分页器
    val scope = rememberCoroutineScope()
    // One page per displayed category, so a page index and a tab index always refer to the same
    // category.
    val pagerState = rememberPagerState(pageCount = { displayCategories.size })

    // 获取配置值
    val keysConfig = KeysConfigHelper.getKeyboardKeyConfig()
    // The "symbol" key selects this panel's corner radius. The value is published through
    // LocalKeyCornerRadius below rather than passed as a parameter.
    val keyCornerRadius = keyCornerRadiusFor(keysConfig, "symbol", keyboardIsTablet)
    // 键间距：配置值的 2 倍（未配置时按 2 计算）
    val (keySpacingX, keySpacingY) = keysConfig.spacingFor("symbol")
    // Each configured spacing value is doubled. A configured 3 gives 6.dp, and a missing value
    // falls back to 2, giving 4.dp. The same gaps are reused for the grid rows, the grid columns
    // and the tab strip.
    val columnGap = ((keySpacingX ?: 2f) * 2f).dp
    val rowGap = ((keySpacingY ?: 2f) * 2f).dp

    // BoxWithConstraints supplies maxWidth, which drives both the wide-layout check and the column
    // count.
    BoxWithConstraints(modifier = modifier) {
        // With 50.dp cells, the column count is width / 50 truncated, then kept within 8..15. For
        // example, 360.dp gives 7.2, which truncates to 7 and is raised to 8; 600.dp gives 12;
        // 900.dp gives 18, which is lowered to 15.
        val isWide = maxWidth >= WIDE_CONTAINER_WIDTH
        // 动态列数：根据容器宽度自适应
        val columns = gridColumnCount(maxWidth, 50.dp, 8, 15)

        // The first argument is true only for a wide container on a non-tablet device.
        val padding = panelOuterPadding(isWide && !keyboardIsTablet, keyboardIsTablet)

        // Everything inside, including SymbolButton and SymbolCategoryTab, reads the radius from
        // this provider.
        CompositionLocalProvider(LocalKeyCornerRadius provides keyCornerRadius) {
            // Background is applied before padding, so the padded margin is filled with the
            // keyboard colour as well.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
                    .padding(padding)
            ) {
            // 顶栏（固定不滚动）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Remembered per pair of callbacks so the lambda is not rebuilt on every
                // recomposition. Haptic feedback, when provided, runs before onBack.
                val onClose = remember(onHapticFeedback, onBack) {
                    {
                        onHapticFeedback?.invoke()
                        onBack()
                    }
                }
                // The 28.dp circular hit area holds a 24.dp icon and uses the special key colour.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(specialKeyBgColor)
                        .tolerantClick(onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow is tinted with textColor, not specialKeyTextColor.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowLeft,
                        contentDescription = tr(R.string.s_fanhui),
                        modifier = Modifier.size(24.dp),
                        tint = textColor
                    )
                }
            }

            // 符号网格区域（占满剩余空间）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(bottom = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // 左右滑动分页符号区
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    val cat = displayCategories[page]
                    // Any category with no symbols shows the placeholder instead of a grid. In
                    // practice this is the recent page before anything has been recorded, since
                    // that page uses the "no recent symbols" text.
                    if (cat.symbols.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Half alpha keeps the placeholder visibly dimmer than the symbols.
                            Text(
                                text = tr(R.string.s_zanwuzuijinshiyong),
                                color = textColor.copy(alpha = 0.5f),
                                fontSize = 14.sp
                            )
                        }
                    } else {
                        // 每页独立纵向滚动
                        val pageScroll = rememberScrollState()
                        // Each page keeps its own scroll state, so scrolling one category does not
                        // move the others.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(pageScroll),
                            verticalArrangement = Arrangement.spacedBy(rowGap),
                        ) {
                            // Splits the symbols into rows of exactly columns items, except
                            // possibly the last. For example, 20 symbols with 8 columns give rows
                            // of 8, 8 and 4.
                            val allRows = cat.symbols.chunked(columns)
                            // Rows are built directly in a scrolling Column rather than a lazy
                            // grid, so every symbol on the page is composed at once.
                            for (row in allRows) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(columnGap),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Each symbol gets weight 1, so together with the square
                                    // aspect ratio in SymbolButton every cell is the same square
                                    // size.
                                    for (symbol in row) {
                                        // 点击回调在组件外创建：记录最近使用后再回调
                                        val onSymbolClick = remember(context, symbol, onSelect) {
                                            {
                                                // Recording happens before onSelect, so the store is
                                                // already updated by the time the caller reacts to
                                                // the symbol.
                                                RecentUsageStore.record(
                                                    context,
                                                    "recent_symbols",
                                                    symbol
                                                )
                                                // The symbol text itself is passed on, the same
                                                // channel the delete key uses for "delete".
                                                onSelect(symbol)
                                            }
                                        }
                                        // Background uses keyBgColor, while the back and delete
                                        // keys use the special key colours.
                                        SymbolButton(
                                            symbol = symbol,
                                            onClick = onSymbolClick,
                                            modifier = Modifier.weight(1f),
                                            textColor = textColor,
                                            backgroundColor = keyBgColor
                                        )
                                    }
                                    // Pads a short last row with weighted spacers so its buttons
                                    // keep the same width as full rows. For 4 symbols in 8 columns
                                    // this adds 4 spacers; for full rows it adds none.
                                    repeat(columns - row.size) {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 底部：分类Tabs（可滚动）+ 删除按钮（固定按钮高度，Tabs 内部滚动）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                horizontalArrangement = Arrangement.spacedBy(columnGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 分类 Tabs（多占宽度，内部可横向滚动）
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(columnGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The highlight follows pagerState.currentPage, so it updates on both swipes
                    // and taps.
                    displayCategories.forEachIndexed { index, category ->
                        SymbolCategoryTab(
                            name = category.name.localizeData(),
                            isSelected = index == pagerState.currentPage,
                            onClick = remember(onHapticFeedback, scope, pagerState, index) {
                                {
                                    // Haptic feedback fires immediately, before the page animation
                                    // starts.
                                    onHapticFeedback?.invoke()
                                    // animateScrollToPage is a suspend function, so it runs in the
                                    // remembered composition scope.
                                    scope.launch {
                                        // Index here is the same as the pager page index because
                                        // both come from displayCategories.
                                        pagerState.animateScrollToPage(page = index)
                                    }
                                }
                            },
                            backgroundColor = backgroundColor,
                            textColor = textColor,
                            selectedBackgroundColor = accentColor,
                        )
                    }
                }
                // 删除按钮（窄、固定宽），复用 KeyButton 样式
                KeyButton(
                    label = tr(R.string.s_shanchu),
                    onClick = remember(onSelect) { { onSelect("delete") } },
                    backgroundColor = specialKeyBgColor,
                    textColor = specialKeyTextColor,
                    modifier = Modifier.width(48.dp),
                    fontSize = 12.sp,
                )
            }

                // 底部额外间距
                Spacer(modifier = Modifier.height(bottomPaddingDp.dp))
            }  // Column
        }  // CompositionLocalProvider
    } // BoxWithConstraints
}

/**
 * 符号按钮
 */
@Composable
private fun SymbolButton(
    symbol: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textColor: Color = Color.Unspecified,
    backgroundColor: Color,
) {
    // This interaction source is handed to tolerantClick, so the press state collected below
    // reflects touches on this button.
    val interactionSource = remember { MutableInteractionSource() }
    // While pressed, the background is blended 20% toward black.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Reads the radius supplied by SymbolKeyboardLayout, so it matches the configured "symbol"
    // corner radius.
    val keyCornerRadius = LocalKeyCornerRadius.current
    // aspectRatio(1f) makes height equal to the width given by the row weight.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(keyCornerRadius))
            .background(if (isPressed) lerp(backgroundColor, Color.Black, 0.2f) else backgroundColor)
            .tolerantClick(
                onClick = onClick,
                interactionSource = interactionSource
            ),
        contentAlignment = Alignment.Center
    ) {
        // Symbols use the key font family, unlike the tab names.
        Text(
            text = symbol,
            color = textColor,
            fontSize = 16.sp,
            fontFamily = AppFonts.keyFontFamily,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * 符号分类 Tab（横向，只显示名称）
 * 选中时背景色区分
 */
@Composable
private fun SymbolCategoryTab(
    name: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    backgroundColor: Color,
    textColor: Color,
    selectedBackgroundColor: Color = textColor.copy(alpha = 0.15f),
    modifier: Modifier = Modifier
) {
    // Tabs use half the key radius, so they stay less rounded than the symbol keys.
    val keyCornerRadius = LocalKeyCornerRadius.current
    // Padding is applied after tolerantClick, so the horizontal padding lies inside the touch
    // area.
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(keyCornerRadius / 2))
            .background(
                if (isSelected) selectedBackgroundColor else backgroundColor
            )
            .tolerantClick(onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Unselected tab names are drawn at half alpha and limited to one line, so long names
        // cannot make the fixed-height strip taller.
        Text(
            text = name,
            color = if (isSelected) textColor else textColor.copy(alpha = 0.5f),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/** Grid columns for [width]: as many [cellWidth]-wide cells as fit, kept within [min]..[max]. */
fun gridColumnCount(width: Dp, cellWidth: Dp, min: Int, max: Int): Int = (width / cellWidth).toInt().coerceIn(min, max)
