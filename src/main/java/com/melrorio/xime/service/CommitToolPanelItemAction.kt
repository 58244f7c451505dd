/*
 * Forwards a tool panel item click, by item id, to the plugin with the given id.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.ToolPlugin

/**
 * 将工具面板子项点击转交给对应的工具插件。
 */
internal class CommitToolPanelItemAction(
    private val pluginId: String,
    private val itemId: String
) {
    operator fun invoke() {
        // A missing plugin, or one that is not a ToolPlugin, yields null, so the click does
        // nothing.
        val plugin = ExtensionManager.getPluginById(pluginId) as? ToolPlugin
        plugin?.onPanelItemClick(itemId)
    }
}
