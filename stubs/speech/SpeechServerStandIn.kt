// STAND-IN for a speech plugin's recognition server, which can't be had here: on 127.0.0.1, GET
// /recognize?levels=-21.3,-60.0,... (dBFS of each 20 ms of audio, as the sample speech plugin measures them)
// answers the text that LevelAsrEngine.describe makes of those levels. Its url goes into the plugin's "url" setting.
package com.melrorio.xime.stubs.speech

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class SpeechServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/recognize") { exchange ->
            val levels = exchange.requestURI.query.orEmpty().substringAfter("levels=").split(',').mapNotNull { it.toDoubleOrNull() }
            val body = LevelAsrEngine.describe(levels).toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
