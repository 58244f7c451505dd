/*
 * Fetches a tool plugin's panel state, then applies it on the main thread, tagged with the request
 * epoch.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.ToolPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun XimeInputMethodService.openToolPanel(
    contextText: String,
    pluginId: String,
    epoch: Long,
) {
    // An exception, or a plugin that is not a ToolPlugin, gives null instead of failing.
    val state = runCatching {
        (ExtensionManager.getPluginById(pluginId) as? ToolPlugin)?.getPanelState(contextText)
    }.getOrNull()

    // Without a state, the input starts as the context text.
    val prefill = state?.inputText ?: contextText
    withContext(Dispatchers.Main) {
        applyToolPanelState(epoch, state, prefill)
    }
}
