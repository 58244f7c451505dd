/*
 * Commits a single space character through the router's service each time run is called.
 */
package com.melrorio.xime.service

/** 输出空格 */
class CommitSpaceJob(private val router: ImeKeyRouter) {
    fun run() { router.service.commitText(" ") }
}
