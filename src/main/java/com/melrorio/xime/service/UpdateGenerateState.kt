/*
 * Pushes polled generate items and the loading flag into uiState, and drops any update whose epoch
 * no longer matches the current request.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.core.api.PluginResultItem

internal fun XimeInputMethodService.updateGenerateState(
    epoch: Long,
    items: List<PluginResultItem>,
    loading: Boolean,
) {
    if (uiState.value.toolPanelRequestEpoch != epoch) return
    toolPanelLoadingJob?.cancel()
    uiState.value = uiState.value.copy(
        toolPanelItems = items,
        toolPanelLoading = loading,
    )
}
