/*
 * Commits the stored committed string through the router's service each time run is called.
 */
package com.melrorio.xime.service

/** 提交已确定的上屏文本 */
class CommitCommittedJob(private val router: ImeKeyRouter, private val committed: String) {
    fun run() { router.service.commitText(committed) }
}
