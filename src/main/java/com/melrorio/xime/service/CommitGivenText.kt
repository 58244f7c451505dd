/*
 * Passes textToCommit unchanged to service.commitText; it is callable only within this file.
 */
package com.melrorio.xime.service

private fun ImeKeyRouter.commitGivenText(
    textToCommit: String
) {
    service.commitText(textToCommit)
}
