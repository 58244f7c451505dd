/*
 * Commits the committedText of the stored Rime processing result through the router's service when
 * run.
 */
package com.melrorio.xime.service

import com.melrorio.xime.rime.RimeProcessResult

/** 提交 Rime 处理结果的上屏文本 */
class CommitRimeResultJob(private val router: ImeKeyRouter, private val result: RimeProcessResult) {
    fun run() { router.service.commitText(result.committedText) }
}
