/*
 * Only triggers a UI refresh through the router's service; no candidate is removed here.
 */
package com.melrorio.xime.service

/** 删除候选词后更新 UI */
class DeleteCandidateUpdate(private val router: ImeKeyRouter) {
    fun run() { router.service.updateUI() }
}
