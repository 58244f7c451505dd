/*
 * Turns each clipboard flow emission into candidate-bar state, showing recent clipboard entries as
 * candidates and clearing any Rime composition.
 */
package com.melrorio.xime.service

import kotlinx.coroutines.flow.FlowCollector

internal class ClipboardRecentCollector(private val service: XimeInputMethodService) : FlowCollector<List<com.melrorio.xime.clipboard.ClipboardItem>> {
    override suspend fun emit(value: List<com.melrorio.xime.clipboard.ClipboardItem>) {
        // The emitted list is not used; the manager is queried again with a limit of 30.
        val items = service.clipboardManager.getRecentItems(30)
        service.recentClipboardItemsState.value = items
        if (items.isNotEmpty()) {
            service.rimeEngine.clearComposition()
            // Each label keeps the first 8 characters, so a 12-character text shows as its first 8
            // plus "...", while an 8-character text stays whole.
            service.candidateState.value = service.candidateState.value.copy(
                candidates = items.map { item ->
                    item.text.take(8) +
                        if (item.text.length > 8) "..." else ""
                },
                comments = emptyList(),
                preedit = "",
                isComposing = false,
                allCandidates = emptyList(),
                isShowingRecentClipboard = true
            )
        } else if (service.candidateState.value.isShowingRecentClipboard) {
            // The bar is reset only if it was showing clipboard items, so an empty clipboard
            // leaves ordinary candidates alone.
            service.candidateState.value = service.candidateState.value.copy(
                candidates = emptyList(),
                comments = emptyList(),
                isShowingRecentClipboard = false,
                plSuggestions = emptyList()
            )
        }
    }
}
