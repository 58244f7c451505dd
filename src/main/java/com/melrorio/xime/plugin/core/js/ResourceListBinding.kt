/*
 * Exposes an async JavaScript function that lists resources for the first argument and wraps the
 * items in a successful result object.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.AsyncFunctionBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResourceListBinding(private val runtime: JsScriptRuntime) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        // The listing call moves onto the IO dispatcher, and this coroutine suspends until it
        // returns.
        val items = withContext(Dispatchers.IO) { runtime.api.resourceList(runtime.str(args, 0)) }
        return runtime.asyncResult(ok = true, errorCode = "E_IO", errorMessage = null, value = items)
    }
}
