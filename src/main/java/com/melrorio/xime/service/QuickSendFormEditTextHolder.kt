/*
 * Singleton holding one nullable EditText that any code in the module can reassign.
 */
package com.melrorio.xime.service

import android.widget.EditText

/** 快速发送表单编辑框的共享引用。 */
internal object QuickSendFormEditTextHolder {
    var editText: EditText? = null
}
