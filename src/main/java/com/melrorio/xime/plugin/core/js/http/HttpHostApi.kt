/*
 * Runs plugins' HTTP on OkHttp: one-shot requests that block and return the status, headers and
 * body text, and server-sent-events streams whose events go to an SseHostListener. Both kinds
 * build their Request through build.
 */
package com.melrorio.xime.plugin.core.js.http

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

data class HttpResponse(val status: Int, val headers: Map<String, String>, val body: String)

/** Events of one server-sent-events stream; [onDone] gets all data joined. */
interface SseHostListener {
    fun onData(text: String)
    fun onDone(fullText: String)
    fun onError(message: String)
}

/** HTTP for plugins, on OkHttp. [request] blocks and gives null when the request fails. */
class HttpHostApi(private val client: OkHttpClient = OkHttpClient()) {
    /**
     * Each stream takes the next number, starting at 1. Nothing here keeps the EventSource, so the
     * id only labels the stream.
     */
    private val sessions = AtomicInteger()

    /**
     * Any exception, such as a bad URL, a network error or a timeout, becomes null, while a
     * non-2xx status still gives a response. A header repeated under one name keeps its last
     * value.
     */
    fun request(method: String, url: String, headers: Map<String, String>, timeoutMs: Int?): HttpResponse? = runCatching {
        // A timeout builds a derived client whose call timeout covers the whole call; with null
        // the shared client's settings hold.
        val c = timeoutMs?.let { client.newBuilder().callTimeout(it.toLong(), TimeUnit.MILLISECONDS).build() } ?: client
        c.newCall(build(method, url, headers, null)).execute().use { r ->
            HttpResponse(r.code, r.headers.toMap(), r.body?.string().orEmpty())
        }
    }.getOrNull()

    /** Starts a stream and returns its session id at once; the events come on OkHttp's threads. */
    fun startSse(method: String, url: String, headers: Map<String, String>, body: String?, listener: SseHostListener): Int {
        val sid = sessions.incrementAndGet()
        val all = StringBuilder()
        EventSources.createFactory(client).newEventSource(build(method, url, headers, body), object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Each event's data is kept so that onDone receives the whole stream joined with
                // no separator: for example, events "Hel" and "lo" give "Hello".
                all.append(data)
                listener.onData(data)
            }

            override fun onClosed(eventSource: EventSource) = listener.onDone(all.toString())

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) =
                listener.onError(t?.message ?: "HTTP ${response?.code}")
        })
        return sid
    }

    private fun build(method: String, url: String, headers: Map<String, String>, body: String?): Request {
        // The body's media type comes from a Content-Type header matched in any letter case;
        // without one the body is sent untyped.
        val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.toMediaTypeOrNull()
        // With no body, GET and HEAD send none, while other methods get an empty body, since
        // OkHttp rejects POST and similar methods without one.
        val requestBody = body?.toRequestBody(type) ?: if (method == "GET" || method == "HEAD") null else "".toRequestBody(type)
        return Request.Builder().url(url).headers(headers.toHeaders()).method(method, requestBody).build()
    }
}
