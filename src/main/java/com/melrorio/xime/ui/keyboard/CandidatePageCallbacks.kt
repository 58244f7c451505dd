package com.melrorio.xime.ui.keyboard

/** What the expanded candidate page's parts do; a rail key without its callback is disabled. */
data class CandidatePageCallbacks(
    val onRailPinyinSelect: ((Int) -> Unit)? = null,
    val onCommitText: ((String) -> Unit)? = null,
    val onToggleSingleCharFilter: (() -> Unit)? = null,
    val onCandidateClick: ((CandidateEntry) -> Unit)? = null,
    val onAssociationSelect: ((Int) -> Unit)? = null,
    val onDelete: (() -> Unit)? = null,
    val onEnter: (() -> Unit)? = null,
)
