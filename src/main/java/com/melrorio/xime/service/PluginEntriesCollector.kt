/*
 * Each time the plugin entry map is emitted, re-syncs the clipboard, the toolbar plugin buttons
 * and any open tool panel; the map's contents are not read.
 */
package com.melrorio.xime.service

import com.melrorio.xime.plugin.core.api.IPluginEntryClass

import kotlinx.coroutines.flow.FlowCollector

internal class PluginEntriesCollector(
    private val service: XimeInputMethodService
) : FlowCollector<Map<String, IPluginEntryClass>> {
    override suspend fun emit(value: Map<String, IPluginEntryClass>) {
        service.updateClipboardSync()
        service.refreshToolbarPluginButtons()
        service.closeToolPanelIfPluginGone()
    }
}
