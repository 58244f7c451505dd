/*
 * Replaces only the toolbar plugin list in uiState, keeping every other field.
 */
package com.melrorio.xime.service

import com.melrorio.xime.keyboard.ToolbarButtonItem

internal fun XimeInputMethodService.refreshToolbarButtons(plugins: List<ToolbarButtonItem.Plugin>) {
    uiState.value = uiState.value.copy(toolbarPlugins = plugins)
}
