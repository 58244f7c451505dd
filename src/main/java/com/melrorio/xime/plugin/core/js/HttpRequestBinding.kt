/*
 * Lets scripts make HTTP requests without blocking. Method, URL, headers and timeout are read from
 * the arguments by position, the request runs on the IO dispatcher through the runtime's host API,
 * and the runtime builds the result.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.AsyncFunctionBinding
import com.melrorio.xime.plugin.core.js.http.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HttpRequestBinding(
    private val runtime: JsScriptRuntime,
) : AsyncFunctionBinding<Any?> {
    override suspend fun invoke(args: Array<Any?>): Any? {
        val method = runtime.str(args, 0)
        val url = runtime.str(args, 1)
        val headers = runtime.headersFrom(args.getOrNull(2))
        // A missing or non-positive timeout means no timeout.
        val timeoutMs = (args.getOrNull(3) as? Number)?.toInt()?.takeIf { it > 0 }
        val api = runtime.httpHostApi
        // With no host API, no request is made and the response stays null.
        val response: HttpResponse? = api?.let {
            withContext(Dispatchers.IO) { it.request(method, url, headers, timeoutMs) }
        }
        return runtime.httpRequestResult(api, response)
    }
}
