/*
 * Sends the fixed command string "show_ime_picker" to the router's service for execution.
 */
package com.melrorio.xime.service

/** 执行 "show_ime_picker" 命令，打开输入法选择器 */
class ShowImePickerJob(private val router: ImeKeyRouter) {
    fun run() { router.service.executeCommand("show_ime_picker") }
}
