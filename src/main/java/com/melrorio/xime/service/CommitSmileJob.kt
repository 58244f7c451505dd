/*
 * Commits a fixed smiling emoji through the router's service each time run is called.
 */
package com.melrorio.xime.service

/** 输出 😊 */
class CommitSmileJob(private val router: ImeKeyRouter) {
    fun run() { router.service.commitText("😊") }
}
