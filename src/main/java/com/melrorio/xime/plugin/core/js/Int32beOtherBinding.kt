/*
 * Same conversion as Int32beBinding: the first numeric argument becomes an Int and is passed to
 * the runtime's int32be encoder.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

internal class Int32beOtherBinding(private val runtime: JsScriptRuntime) : FunctionBinding<UByteArray> {
    override fun invoke(args: Array<Any?>): UByteArray =
        runtime.int32be(runtime.num(args, 0).toInt())
}
