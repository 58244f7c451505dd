/*
 * Only re-renders through the service's UI update and changes no state itself.
 */
package com.melrorio.xime.service

internal class PageDownRefresh(
    private val router: ImeKeyRouter
) {
    suspend fun run() {
        router.service.updateUI()
    }
}
