/*
 * Queues service.updateUI on mainHandler rather than running it inside the caller.
 */
package com.melrorio.xime.service

/**
 * 命令执行后在主线程刷新界面。
 */
internal class ExecuteCommandAction(
    private val service: XimeInputMethodService
) {
    operator fun invoke() {
        service.mainHandler.post { service.updateUI() }
    }
}
