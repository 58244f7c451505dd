/*
 * Deletes the pending English text before the cursor only when the text there matches it exactly.
 * It returns false if there is no connection, the text does not match or the read throws, because
 * runCatching turns a failed read into null.
 */
package com.melrorio.xime.service

internal class RemovePendingEnglish(
    private val router: ImeKeyRouter,
    private val pendingEnglish: String
) {
    suspend fun remove(): Boolean {
        val ic = router.service.currentInputConnection ?: return false

        fun getTextBeforeCursor(): String? {
            return runCatching { ic.getTextBeforeCursor(pendingEnglish.length, 0)?.toString() }.getOrNull()
        }

        if (getTextBeforeCursor() != pendingEnglish) return false
        return ic.deleteSurroundingText(pendingEnglish.length, 0)
    }
}
