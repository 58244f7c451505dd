package com.melrorio.xime.ui.keyboard

/** A candidate on the expanded candidate page: its [globalIndex] among all of the composition's candidates. */
data class CandidateEntry(
    val text: String,
    val comment: String = "",
    val globalIndex: Int = 0,
)
