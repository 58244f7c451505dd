/*
 * Returns a copy of the runtime's pending binary argument at a script-given index.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

/**
 * 按下标取出待传递的二进制入参副本；下标越界时返回 null。
 */
internal class PendingBinaryArgBinding(
    private val runtime: JsScriptRuntime,
) : FunctionBinding<UByteArray?> {
    override fun invoke(args: Array<Any?>): UByteArray? =
        runtime.pendingBinaryArgs.getOrNull(runtime.num(args, 0).toInt())?.copyOf()?.asUByteArray()
}
