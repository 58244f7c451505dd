/*
 * Lets scripts write their first argument to the error log, and a missing or null argument logs an
 * empty string.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

internal class LogErrorBinding(private val runtime: JsScriptRuntime) : FunctionBinding<Void?> {
    override fun invoke(args: Array<Any?>): Void? {
        runtime.api.logError(args.firstOrNull()?.toString().orEmpty())
        return null
    }
}
