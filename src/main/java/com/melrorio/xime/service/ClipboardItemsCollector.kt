/*
 * Collects clipboard item lists from a flow and stores each emitted list in the service's
 * clipboardItemsState, replacing the previous value.
 */
package com.melrorio.xime.service

import com.melrorio.xime.clipboard.ClipboardItem

import kotlinx.coroutines.flow.FlowCollector

internal class ClipboardItemsCollector(
    private val service: XimeInputMethodService
) : FlowCollector<List<ClipboardItem>> {
    override suspend fun emit(value: List<ClipboardItem>) {
        service.clipboardItemsState.value = value
    }
}
