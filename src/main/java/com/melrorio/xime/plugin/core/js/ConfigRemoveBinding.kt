/*
 * Exposes a JavaScript function that removes the config entry keyed by its first argument and
 * returns nothing.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

internal class ConfigRemoveBinding(private val runtime: JsScriptRuntime) : FunctionBinding<Void?> {
    override fun invoke(args: Array<Any?>): Void? {
        runtime.api.configRemove(runtime.str(args, 0))
        return null
    }
}
