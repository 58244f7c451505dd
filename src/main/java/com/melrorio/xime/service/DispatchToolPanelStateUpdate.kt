/*
 * Writes a plugin's panel state into uiState only while that request is still current.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.core.api.ToolPanelState

/**
 * 仅当请求序号仍匹配且面板可见时，用插件返回的状态更新工具面板。
 */
internal class DispatchToolPanelStateUpdate(
    private val service: XimeInputMethodService,
    private val epoch: Long,
    private val state: ToolPanelState?
) {
    operator fun invoke() {
        // A result for epoch 3 that arrives after request 4 has started, or after the panel has
        // closed, is discarded.
        if (service.uiState.value.toolPanelRequestEpoch != epoch || !service.uiState.value.toolPanelVisible) return
        // A null state keeps the old items, clears the ui and sets loading to false.
        service.uiState.value = service.uiState.value.copy(
            toolPanelItems = state?.items ?: service.uiState.value.toolPanelItems,
            toolPanelLoading = state?.loading ?: false,
            toolPanelUi = state?.ui
        )
    }
}
