/*
 * Dismisses inline suggestions only when the caller reports an active overlay.
 */
package com.melrorio.xime.service

internal fun XimeInputMethodService.dismissOverlayIfActive(isOverlayActive: Boolean) {
    if (isOverlayActive) {
        dismissInlineSuggestions()
    }
}
