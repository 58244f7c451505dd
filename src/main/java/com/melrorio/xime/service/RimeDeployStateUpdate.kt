/*
 * Sets the RIME deploy flag and message together in one uiState copy, leaving the other fields
 * untouched.
 */
package com.melrorio.xime.service

/**
 * 更新界面状态中的 RIME 部署标志与提示信息。
 */
internal class RimeDeployStateUpdate(
    private val service: XimeInputMethodService,
    private val isDeploying: Boolean,
    private val message: String
) {
    operator fun invoke() {
        service.uiState.value = service.uiState.value.copy(
            isRimeDeploying = isDeploying,
            rimeDeployMessage = message
        )
    }
}
