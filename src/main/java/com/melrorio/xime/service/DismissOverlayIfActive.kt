package com.melrorio.xime.service

/**
 * Does nothing unless an overlay is active.
 */
private fun XimeInputMethodService.dismissOverlayIfActive(isOverlayActive: Boolean) {
    if (isOverlayActive) {
        dismissInlineSuggestions()
    }
}
