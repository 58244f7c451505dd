/*
 * Queues service.updateUI on mainHandler, so the refresh runs later rather than inside the caller.
 */
package com.melrorio.xime.service

/**
 * 光标移动打断 pending composition 后，在主线程刷新界面。
 */
internal class BreakPendingCompositionAction(
    private val service: XimeInputMethodService
) {
    operator fun invoke() {
        service.mainHandler.post { service.updateUI() }
    }
}
