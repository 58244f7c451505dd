/*
 * Stores each emitted quick-send list in quickSendItemsState, then notifies plugins with a
 * quick_send_changed event.
 */
package com.melrorio.xime.service

import com.melrorio.xime.clipboard.ClipboardItem
import com.melrorio.xime.plugin.core.js.PluginEvent
import com.melrorio.xime.plugin.core.runtime.PluginManager

import kotlinx.coroutines.flow.FlowCollector

internal class QuickSendItemsCollector(
    private val service: XimeInputMethodService
) : FlowCollector<List<ClipboardItem>> {
    override suspend fun emit(value: List<ClipboardItem>) {
        service.quickSendItemsState.value = value
        // The event carries only the list size, so an empty list sends a count of 0.
        PluginManager.dispatchEvent(PluginEvent("quick_send_changed", mapOf("count" to value.size)))
    }
}
