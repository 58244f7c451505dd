/*
 * Lets scripts convert their first numeric argument to an Int and get back the bytes from the
 * runtime's int32be encoder.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

internal class Int32beBinding(private val runtime: JsScriptRuntime) : FunctionBinding<UByteArray> {
    override fun invoke(args: Array<Any?>): UByteArray =
        runtime.int32be(runtime.num(args, 0).toInt())
}
