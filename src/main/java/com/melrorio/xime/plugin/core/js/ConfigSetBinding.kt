/*
 * Exposes a JavaScript function that stores its second argument as the config value under the key
 * in its first argument.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

internal class ConfigSetBinding(private val runtime: JsScriptRuntime) : FunctionBinding<Void?> {
    override fun invoke(args: Array<Any?>): Void? {
        runtime.api.configSet(runtime.str(args, 0), runtime.str(args, 1))
        return null
    }
}
