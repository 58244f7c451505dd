/*
 * Forwards each SSE event to the script as an sse.onData, sse.onDone or sse.onError callback, with
 * the session id placed before its text.
 */
package com.melrorio.xime.plugin.core.js

import com.melrorio.xime.plugin.core.js.http.SseHostListener

/**
 * SSE 监听器：将收到的事件连同 [sessionHolder] 中的当前 session id 分发给脚本回调。
 */
internal class StreamedListener(
    private val sessionHolder: Array<Int>,
    private val runtime: JsScriptRuntime,
) : SseHostListener {
    /**
     * Read on every event instead of being captured once, so a session id stored into
     * sessionHolder[0] after construction is still sent.
     */
    private val sid: Int get() = sessionHolder[0]

    override fun onData(text: String) {
        runtime.dispatchCallback("sse.onData", listOf(sid, text))
    }

    override fun onDone(fullText: String) {
        runtime.dispatchCallback("sse.onDone", listOf(sid, fullText))
    }

    override fun onError(message: String) {
        runtime.dispatchCallback("sse.onError", listOf(sid, message))
    }
}
