/*
 * Encodes the first script argument as UTF-8 and gives the script a fresh unsigned byte array.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

/** UTF-8 编码（字符串→UTF-8 字节） */
internal class Utf8EncodeBinding(
    private val runtime: JsScriptRuntime,
) : FunctionBinding<UByteArray> {
    override fun invoke(args: Array<Any?>): UByteArray =
        runtime.str(args, 0).toByteArray(Charsets.UTF_8).copyOf().asUByteArray()
}
