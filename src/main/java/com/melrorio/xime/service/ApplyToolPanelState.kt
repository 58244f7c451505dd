/*
 * Applies a fetched tool panel state to uiState and clears loading, but only for the current epoch
 * while the panel is visible.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.core.api.ToolPanelState

internal fun XimeInputMethodService.applyToolPanelState(
    epoch: Long,
    state: ToolPanelState?,
    prefill: String,
) {
    if (uiState.value.toolPanelRequestEpoch != epoch || !uiState.value.toolPanelVisible) return
    toolPanelLoadingJob?.cancel()
    // A null state empties ui and items, yet the prefill still fills the input.
    uiState.value = uiState.value.copy(
        toolPanelUi = state?.ui,
        toolPanelItems = state?.items.orEmpty(),
        toolPanelInput = prefill,
        toolPanelLoading = false,
    )
}
