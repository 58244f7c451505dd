/*
 * Gives scripts a function that opens a server-sent-events stream and returns its id, and throws
 * when the plugin has no HTTP access.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding

/** (method, url, headers, body) → session id; the stream's events reach the script's `sse.onData/onDone/onError`. */
internal class SseStartBinding(private val runtime: JsScriptRuntime) : FunctionBinding<Int> {
    override fun invoke(args: Array<Any?>): Int {
        val http = runtime.httpHostApi ?: throw IllegalStateException("该插件不能联网")
        // The listener must exist before startSse returns the id, so it gets this one-slot holder,
        // which is filled with the id afterwards.
        val holder = arrayOf(0)
        holder[0] = http.startSse(
            runtime.str(args, 0), runtime.str(args, 1), runtime.headersFrom(args.getOrNull(2)),
            runtime.str(args, 3).ifEmpty { null }, StreamedListener(holder, runtime),
        )
        return holder[0]
    }
}
