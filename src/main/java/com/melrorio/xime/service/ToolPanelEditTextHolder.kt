/*
 * Module-wide tool panel state: two nullable EditText references and flags separating user edits
 * from programmatic writes.
 */
package com.melrorio.xime.service

import android.widget.EditText

/** 工具面板编辑框的共享引用与编辑状态。 */
internal object ToolPanelEditTextHolder {
    var editText: EditText? = null

    /** 主界面编辑框引用。 */
    var main: EditText? = null

    /** 用户是否手动编辑过。 */
    var userEdited: Boolean = false

    /** 是否正在程序化写入。 */
    var applyingProgrammatically: Boolean = false
}
