package com.melrorio.xime.service

/**
 * Commits the given text through the service and refreshes nothing else.
 */
internal fun ImeKeyRouter.handleKeyPress_commitText_23(
    textToCommit: String
) {
    service.commitText(textToCommit)
}
