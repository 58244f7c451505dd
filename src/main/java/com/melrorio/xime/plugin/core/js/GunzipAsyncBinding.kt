/*
 * Exposes gzip decompression to scripts as an async call that takes bytes from the first argument,
 * inflates them through the runtime on the IO dispatcher, and reports the outcome as the runtime's
 * asyncResult record.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.AsyncFunctionBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自定义 Host API（async）：gzip 解压，返回 varbag `(ok,errorCode,errorMessage,value)`。
 *
 * 解压在 [Dispatchers.IO] 上执行。
 */
internal class GunzipAsyncBinding(
    private val runtime: JsScriptRuntime,
) : AsyncFunctionBinding<Any?> {

    override suspend fun invoke(args: Array<Any?>): Any? {
        // A missing byte argument returns E_INVALID at once, before any IO dispatch.
        val data = runtime.bytes(args, 0) ?: return runtime.asyncResult(
            ok = false,
            errorCode = "E_INVALID",
            errorMessage = "gunzip 输入为空",
        )
        val out = withContext(Dispatchers.IO) {
            runtime.gunzip(data)
        }
        return if (out != null) {
            runtime.asyncResult(ok = true, errorCode = "E_IO", errorMessage = null, value = out)
        } else {
            // A null from the runtime's gunzip is reported as invalid data.
            runtime.asyncResult(ok = false, errorCode = "E_IO", errorMessage = "解压失败（数据非法）")
        }
    }
}
