package com.melrorio.xime.plugin.core.api

import com.melrorio.xime.plugin.core.config.UiNode

/** A plugin with a panel on the keyboard: input fields (key "" is the main input), actions and result items. */
interface ToolPlugin : IPluginEntryClass {
    fun onPanelInput(key: String, value: String)
    suspend fun onPanelAction(actionId: String)
    suspend fun getPanelState(contextText: String): ToolPanelState?
    fun onPanelItemClick(itemId: String)
}

/** The panel as the plugin sees it: [ui] lists its fields (TEXT…) and actions (BUTTON, key = action id). */
data class ToolPanelState(
    val ui: List<UiNode>? = null,
    val items: List<PluginResultItem> = emptyList(),
    val inputText: String? = null,
    val loading: Boolean = false,
)
