/*
 * Exposes an async JavaScript function that gzips the bytes in its first argument and answers with
 * a result object instead of throwing.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.AsyncFunctionBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GzipBinding(private val runtime: JsScriptRuntime) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        // Missing input gives an E_INVALID failure before any compression starts.
        val input = runtime.bytes(args, 0) ?: return runtime.asyncResult(
            ok = false,
            errorCode = "E_INVALID",
            errorMessage = "gzip 输入为空",
        )
        // Compression runs on the IO dispatcher, and a null result becomes an E_IO failure.
        val out = withContext(Dispatchers.IO) { runtime.gzip(input.asUByteArray()) }
            ?: return runtime.asyncResult(
                ok = false,
                errorCode = "E_IO",
                errorMessage = "gzip 失败",
            )
        return runtime.asyncResult(ok = true, errorCode = "E_IO", errorMessage = null, value = out)
    }
}
