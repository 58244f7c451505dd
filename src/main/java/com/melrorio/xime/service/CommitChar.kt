/*
 * Passes charToCommit unchanged to service.commitText, with no checks or transformation.
 */
package com.melrorio.xime.service

internal fun ImeKeyRouter.commitChar(
    charToCommit: String
) {
    service.commitText(charToCommit)
}
