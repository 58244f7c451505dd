package com.melrorio.xime.service

/**
 * Only re-renders through the service's UI update and changes no state itself.
 */
internal class RefreshAfterGlobalSelect(
    private val router: ImeKeyRouter
) {
    suspend fun run() {
        router.service.updateUI()
    }
}
