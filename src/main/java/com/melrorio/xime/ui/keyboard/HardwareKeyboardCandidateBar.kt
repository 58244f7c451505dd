/*
 * Draws a floating card for hardware-keyboard input near the text caret, showing an input hint, up
 * to ten numbered candidates and page arrows. HardwareKeyboardCandidates collects the service's
 * candidate and cursor-anchor state and passes it, with palette colours, into
 * HardwareKeyboardCandidateBar. That function places the card from the screen size, the host
 * view's screen location and the last measured card height. Each measured height is written back
 * through onSizeChanged, so the next composition places the card with its real height instead of
 * the estimate.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.ui.theme.keyboardPalette
import kotlin.math.roundToInt

/**
 * Candidates past the tenth are not drawn, which leaves exactly the digit labels 1 to 9 and 0.
 */
private const val MAX_VISIBLE_CANDIDATES = 10

/**
 * Height guess used for vertical placement until the card has been measured once.
 */
private const val ESTIMATED_CARD_HEIGHT_DP = 180

@Composable
fun HardwareKeyboardCandidateBar(
    inputText: String,
    preeditText: String,
    candidates: List<String>,
    hasNextPage: Boolean,
    hasPrevPage: Boolean,
    cursorX: Int,
    cursorY: Int,
    cursorVisible: Boolean,
    highlightIndex: Int,
    cardBackgroundColor: Color,
    candidateTextColor: Color,
    activeColor: Color,
    selectedTextColor: Color = activeColor,
) {
    // With neither candidates nor raw input, nothing is composed, so no card appears.
    if (candidates.isEmpty() && inputText.isEmpty()) return

    val density = LocalDensity.current
    // Preedit wins over raw input as the header line.
    val inputHint = if (preeditText.isNotEmpty()) preeditText else inputText

    val configuration = LocalConfiguration.current
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }.roundToInt()
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }.roundToInt()

    val view = LocalView.current

    // Reused buffer that getLocationOnScreen fills with the view's screen x and y on each
    // composition; subtracting it turns screen caret coordinates into view-local ones.
    val input = remember {
        intArrayOf(0, 0)
    }
    view.getLocationOnScreen(input)

    val margin = with(density) { 8.dp.toPx() }.roundToInt()
    val gapFromText = with(density) { 16.dp.toPx() }.roundToInt()
    val estimatedCardHeight = with(density) { ESTIMATED_CARD_HEIGHT_DP.dp.toPx() }.roundToInt()
    // This is in dp: 85% of the screen width clamped to 260..420, so a 360 dp screen gives 306 dp.
    val maxCardWidth = (configuration.screenWidthDp * 0.85f).roundToInt().coerceIn(260, 420)
    // Half the maximum width in px; the placement treats the card as twice this wide and centres
    // it on the caret.
    val estimatedCardWidth = with(density) { (maxCardWidth / 2).dp.toPx() }.roundToInt()

    val actualCardHeight = remember { mutableIntStateOf(estimatedCardHeight) }

    val localX = cursorX - input[0]
    // Rightmost x that keeps a full-width card inside the right margin, never less than the
    // margin.
    val maxCardX = (screenWidthPx - estimatedCardWidth * 2 - margin).coerceAtLeast(margin)
    // Example at density 3 on a 1080 px screen: estimatedCardWidth is 153 dp, which is 459 px,
    // margin is 24 and maxCardX is 138; a caret at localX 500 gives 41, inside 24..138. Without a
    // usable caret the card is centred.
    val cardX = if (cursorVisible && localX > 0) {
        (localX - estimatedCardWidth).coerceIn(margin, maxCardX)
    } else {
        (screenWidthPx - estimatedCardWidth * 2).coerceAtLeast(0) / 2
    }

    // Prefer placing the card below the cursor, then above it, otherwise pin it to the lowest position.
    val maxCardY = (screenHeightPx - actualCardHeight.intValue - margin).coerceAtLeast(margin)
    // The caller passes 0 when there is no cursor anchor, so a zero y also falls back to the
    // default offset.
    val cardY = if (cursorVisible && cursorY > 0) {
        val localY = cursorY - input[1]
        // Bottom edge the card would have if placed gapFromText below the caret; it must not pass
        // the screen height.
        val belowY = localY + actualCardHeight.intValue + gapFromText
        if (belowY <= screenHeightPx) {
            (localY + gapFromText).coerceIn(margin, maxCardY)
        } else {
            // Top edge if placed above the caret; it must stay at or below the top margin.
            val aboveY = localY - actualCardHeight.intValue - gapFromText
            if (aboveY >= margin) {
                (localY - actualCardHeight.intValue - gapFromText).coerceIn(margin, maxCardY)
            } else {
                // Neither side fits, so the card is pinned at the lowest top that keeps its bottom
                // margin.
                maxCardY
            }
        }
    } else {
        // Without a caret the card sits 60 dp from the top, clamped into the allowed range.
        val defaultOffset = with(density) { 60.dp.toPx() }.roundToInt()
        defaultOffset.coerceIn(margin, maxCardY)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The offset lambda is read during layout; widthIn bounds the card to 160
        // dp..maxCardWidth, and the height recorded by onSizeChanged triggers re-placement
        // whenever it differs from the stored value.
        Box(
            modifier = Modifier
                .offset { IntOffset(cardX, cardY) }
                .widthIn(min = 160.dp, max = maxCardWidth.dp)
                .wrapContentWidth()
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(8.dp)
                )
                .clip(RoundedCornerShape(8.dp))
                .background(cardBackgroundColor)
                .onSizeChanged { size -> actualCardHeight.intValue = size.height }
        ) {
            // The inner width limit subtracts the 12 dp horizontal padding on each side from the
            // card maximum.
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .widthIn(max = maxCardWidth.dp - 24.dp)
            ) {
                if (inputHint.isNotEmpty()) {
                    Text(
                        text = inputHint,
                        modifier = Modifier.padding(bottom = 2.dp),
                        color = activeColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                if (candidates.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        for ((i, text) in candidates.take(MAX_VISIBLE_CANDIDATES).withIndex()) {
                            // An index outside 0..9 highlights nothing; the service wrapper always
                            // passes 0, so the first candidate is bold.
                            val isSelected = i == highlightIndex
                            // Index 0..8 gives labels "1".."9" and index 9 gives "0".
                            val number = if (i == 9) "0" else ((i + 1) % 10).toString()
                            Column {
                                Text(
                                    text = "$number $text",
                                    color = if (isSelected) selectedTextColor else candidateTextColor,
                                    fontSize = 15.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = AppFonts.candidateFontFamily,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }

            // The arrows are a Box overlay pinned to the card's bottom-end corner, drawn at half
            // alpha, and can sit on top of candidate text.
            if (hasNextPage || hasPrevPage) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 8.dp, bottom = 6.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (hasPrevPage) {
                            Text("◀", color = candidateTextColor.copy(alpha = 0.5f), fontSize = 10.sp)
                        }
                        if (hasNextPage) {
                            Text("▶", color = candidateTextColor.copy(alpha = 0.5f), fontSize = 10.sp)
                        }
                    }
                }
            }
        }
    }
}

/** [HardwareKeyboardCandidateBar] on the service's candidates and caret, in the keyboard's colours. */
@Composable
internal fun HardwareKeyboardCandidates(service: XimeInputMethodService) {
    // Each new emission of either state recomposes the bar.
    val state by service.candidateState.collectAsState()
    val cursor by service.cursorAnchor.collectAsState()
    val context = LocalContext.current
    val dark = isSystemInDarkTheme()
    // The palette is rebuilt only when the dark-theme flag changes.
    val palette = remember(dark) { keyboardPalette(context, dark) }
    // pageNo above zero means a previous page exists; a null cursor gives coordinates 0 and
    // cursorVisible false.
    HardwareKeyboardCandidateBar(
        state.rawInput, state.preedit, state.candidates, state.showMore, state.pageNo > 0,
        cursor?.x?.roundToInt() ?: 0, cursor?.y?.roundToInt() ?: 0, cursor != null, 0,
        palette.keyBackgroundColor, palette.keyTextColor, MaterialTheme.colorScheme.primary,
    )
}
