package com.melrorio.xime.viewmodel

import com.melrorio.xime.keyboard.ToolbarButtonItem
import com.melrorio.xime.plugin.core.api.PluginResultItem
import com.melrorio.xime.plugin.core.config.UiNode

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
    val toolPanelVisible: Boolean = false,
    val toolPanelPluginId: String = "",
    val toolPanelRequestEpoch: Long = 0,
    val toolPanelLoading: Boolean = false,
    val toolPanelInput: String = "",
    val toolPanelUi: List<UiNode>? = null,
    val toolPanelItems: List<PluginResultItem> = emptyList(),
    val showKeyboardResize: Boolean = false,
) {
    /** The keyboard floats over the app instead of sitting at the screen's bottom edge: the app has no floating keyboard. */
    fun isFloatingMode(): Boolean = false
}
