/*
 * Turns off showKeyboardResize when the host is constrained, rewriting state only if it was on.
 */
package com.melrorio.xime.service

internal fun XimeInputMethodService.resizeKeyboardForHost(hostConstrained: Boolean) {
    if (hostConstrained && uiState.value.showKeyboardResize) {
        uiState.value = uiState.value.copy(showKeyboardResize = false)
    }
}
