package com.melrorio.xime.ui.keyboard

import androidx.compose.ui.graphics.Color

/**
 * Only backgroundColor and textColor must be supplied. Every other field defaults to an empty or
 * hidden state: no rows, no rail symbols (so no rail), zero rail widths, and no selected pinyin
 * (-1). As a data class, changes go through copy(), and states with equal fields compare equal.
 */
data class CandidatePageState(
    val candidateRows: List<List<CandidateEntry>> = emptyList<List<CandidateEntry>>(),
    val associationCandidates: List<String> = emptyList<String>(),
    val backgroundColor: Color,
    val textColor: Color,
    val keyBackgroundColor: Color = Color.Unspecified,
    val bottomPaddingDp: Int = 0,
    val singleCharFilter: Boolean = false,
    /** Symbols shown on the rail (empty = hidden). Each entry is a display string
     *  (e.g. `"A"`). */
    val railSymbols: List<String> = emptyList<String>(),
    /** Left rail width in dp. */
    val leftRailWidthDp: Float = 0f,
    /** Inset of the left rail in dp. */
    val leftRailInsetDp: Int = 6,
    /** Horizontal inset of the left rail in dp. */
    val leftRailInsetXDp: Float = 0f,
    /** Vertical inset of the left rail in dp. */
    val leftRailInsetYDp: Float = 0f,
    /** Extra bottom inset of the left rail in dp. */
    val leftRailBottomInsetDp: Int = 0,
    /** Right rail width in dp. */
    val rightRailWidthDp: Float = 0f,
    /** Whether the rail draws a drop shadow. */
    val railShadowEnabled: Boolean = false,
    val railShadowElevationDp: Float = 0f,
    val railShadowRadiusDp: Float = 0f,
    /** Pinyin rail options (e.g. `["mu","mi","ni"]`) and the index of the
     *  selected one (-1 = none). The selected entry is rendered with
     *  [railAccentColor]. */
    val railPinyinOptions: List<String> = emptyList<String>(),
    val railSelectedPinyinIndex: Int = -1,
    val railAccentColor: Color = Color.Unspecified,
    /** Whether the right rail splits its space equally. */
    val rightRailEqualSplit: Boolean = false,
)
