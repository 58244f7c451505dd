package com.melrorio.xime.viewmodel

import com.melrorio.xime.keyboard.ToolbarButtonItem

/** What the keyboard shows besides the candidates. */
data class KeyboardUiState(
    val schemaName: String = "",
    val isRimeDeploying: Boolean = false,
    val rimeDeployMessage: String = "",
    val t9RightCandidateSelectedCount: Int = 0,
    val t9SelectedPinyinText: String = "",
    val shiftMode: ShiftMode = ShiftMode.OFF,
    val isAsciiMode: Boolean = false,
    val toolbarPlugins: List<ToolbarButtonItem.Plugin> = emptyList(),
)
