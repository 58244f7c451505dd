package com.melrorio.xime.service

/**
 * Commits the given text through the service and refreshes nothing else.
 */
private fun ImeKeyRouter.handleKeyPress_commitText_20(
    committed: String
) {
    service.commitText(committed)
}
