/*
 * Returns up to 262144 characters before the cursor, or an empty string when there is no input
 * connection or no text.
 */
package com.melrorio.xime.service

internal class ReadInputFieldText(
    private val router: ImeKeyRouter
) {
    suspend fun read(): String {
        val ic = router.service.currentInputConnection
        return ic?.getTextBeforeCursor(262144, 0)?.toString().orEmpty()
    }
}
