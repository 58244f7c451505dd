/*
 * Lets scripts log their first argument as text, and a missing or null argument logs an empty
 * string.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

internal class LogBinding(private val runtime: JsScriptRuntime) : FunctionBinding<Void?> {
    override fun invoke(args: Array<Any?>): Void? {
        runtime.api.log(args.firstOrNull()?.toString().orEmpty())
        return null
    }
}
