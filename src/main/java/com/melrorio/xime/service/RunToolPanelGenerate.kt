/*
 * Feeds the input to a tool plugin and triggers generate. It then polls the plugin state every 200
 * ms while the plugin reports loading and the panel stays visible, pushing items to the UI on the
 * main thread, and reports the result after that.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.ToolPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun XimeInputMethodService.runToolPanelGenerate(
    pluginId: String,
    inputText: String,
    epoch: Long,
) {
    val plugin = ExtensionManager.getPluginById(pluginId) as? ToolPlugin
    // If the plugin is missing or is not a ToolPlugin, these calls and the loop are skipped and
    // only the report runs.
    plugin?.onPanelInput("", inputText)
    plugin?.onPanelAction("generate")
    // Poll the plugin state while the panel is shown and the plugin still reports loading
    while (uiState.value.toolPanelVisible && plugin != null) {
        val state = plugin.getPanelState(inputText) ?: break
        val items = state.items
        val loading = state.loading
        withContext(Dispatchers.Main) {
            updateGenerateState(epoch, items, loading)
        }
        if (loading) {
            delay(200)
        } else {
            break
        }
    }
    withContext(Dispatchers.Main) {
        reportGenerateResult(pluginId)
    }
}
