/*
 * Asks the router's service to refresh the UI; no candidate is deleted here.
 */
package com.melrorio.xime.service

/** 全局删除候选词后更新 UI */
class DeleteCandidateGlobalUpdate(private val router: ImeKeyRouter) {
    fun run() { router.service.updateUI() }
}
