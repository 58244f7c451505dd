/*
 * Runs a panel action on a ToolPlugin in the caller's coroutine, then applies the result on
 * Dispatchers.Main through DispatchToolPanelStateUpdate, tagged with the request epoch so that
 * stale answers can be dropped.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.ToolPlugin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将工具面板动作分发给插件，并在主线程应用返回的面板状态。
 */
internal class DispatchToolPanelAction(
    private val pluginId: String,
    private val service: XimeInputMethodService,
    private val contextText: String,
    private val actionId: String,
    private val epoch: Long
) {
    suspend operator fun invoke() {
        val plugin = ExtensionManager.getPluginById(pluginId) as? ToolPlugin ?: return
        // If any of the three plugin calls throws, the state is null, and the update still clears
        // the loading flag.
        val state = runCatching {
            plugin.onPanelInput("", contextText)
            plugin.onPanelAction(actionId)
            plugin.getPanelState(contextText)
        }.getOrNull()
        service.toolPanelLoadingJob?.cancel()
        withContext(Dispatchers.Main) {
            DispatchToolPanelStateUpdate(service, epoch, state).invoke()
        }
    }
}
