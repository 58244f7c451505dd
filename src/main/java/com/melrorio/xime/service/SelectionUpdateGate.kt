/*
 * A caller whose tryEnter returns true must call exit, otherwise every later tryEnter returns
 * false.
 */
package com.melrorio.xime.service

/** 防止选区更新处理重入。 */
internal class SelectionUpdateGate {
    private var handling = false

    fun tryEnter(): Boolean {
        if (handling) return false
        handling = true
        return true
    }

    fun exit() {
        handling = false
    }
}
