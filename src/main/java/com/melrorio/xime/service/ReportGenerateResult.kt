/*
 * Ends a generate run while the panel is visible: it commits the first result item's text, or,
 * with no items, logs the plugin's last recorded error.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.core.security.PluginErrorLog
import com.melrorio.xime.util.FileLogger

internal fun XimeInputMethodService.reportGenerateResult(pluginId: String) {
    if (uiState.value.toolPanelVisible) {
        val items = uiState.value.toolPanelItems
        if (items.isEmpty()) {
            val error = PluginErrorLog.getLastError(pluginId)
            // With no recorded error, an empty result logs nothing.
            if (error != null) {
                FileLogger.w(
                    tag = "XimeInputMethodService",
                    message = "tool panel generate empty result, plugin error: ${PluginErrorLog.userMessage(error)} ${error.message}",
                )
            }
        } else {
            commitToolPanelItem(items.first().text)
        }
    }
}
