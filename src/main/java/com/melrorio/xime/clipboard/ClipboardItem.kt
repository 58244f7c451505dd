package com.melrorio.xime.clipboard

/** A history or quick-send item as the keyboard shows it; imagePath is null for a text item. */
data class ClipboardItem(
    val id: Long,
    val text: String,
    val code: String,
    val isPinned: Boolean,
    val imagePath: String?,
)
