package com.melrorio.xime.service

/** The candidate bar: Rime's composition and candidates, or associations for a pending English word. */
data class CandidateState(
    val candidates: List<String> = emptyList(),
    val comments: List<String> = emptyList(),
    val displayText: String = "",
    val preedit: String = "",
    val rawInput: String = "",
    val isComposing: Boolean = false,
    val hasCandidates: Boolean = false,
    val isPredicting: Boolean = false,
    val pendingEnglishText: String = "",
    val allCandidates: List<String> = emptyList(),
    val isShowingRecentClipboard: Boolean = false,
    val plSuggestions: List<String> = emptyList(),
    val showMore: Boolean = false,
    val isExpanded: Boolean = false,
    val globalCandidates: List<String> = emptyList(),
    val globalComments: List<String> = emptyList(),
    val pageNo: Int = 0,
)
