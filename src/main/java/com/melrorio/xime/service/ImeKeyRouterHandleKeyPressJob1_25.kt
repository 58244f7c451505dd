package com.melrorio.xime.service

/**
 * Commits the given text through the service and refreshes nothing else.
 */
private fun ImeKeyRouter.handleKeyPress_commitText_25(
    textToCommit: String
) {
    service.commitText(textToCommit)
}
