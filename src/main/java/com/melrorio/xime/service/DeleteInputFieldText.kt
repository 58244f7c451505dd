/*
 * When an input connection exists, ends composing, then deletes inputFieldText.length characters
 * before the cursor.
 */
package com.melrorio.xime.service

internal fun ImeKeyRouter.deleteInputFieldText(inputFieldText: String) {
        val currentInputConnection = service.currentInputConnection
        currentInputConnection?.let {
            service.endComposingInputBox()
            // Empty text skips the deletion, though composing still ends.
            if (inputFieldText.isNotEmpty()) {
                it.deleteSurroundingText(inputFieldText.length, 0)
            }
        }
    }
