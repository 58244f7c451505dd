/*
 * Sends a panel field key and value to the matching tool plugin, ignoring non-tool plugins and any
 * thrown exception.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.core.api.ToolPlugin

internal fun XimeInputMethodService.toolPanelFieldInput(pluginId: String, key: String, value: String) {
        kotlin.runCatching {
            val plugin = com.melrorio.xime.plugin.ExtensionManager.getPluginById(pluginId) as? ToolPlugin
            plugin?.onPanelInput(key, value)
        }
    }
