package com.melrorio.xime.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** Responds with the text of the file named by the `path` query parameter. */
internal suspend fun RoutingContext.serveFileContent(helper: WirelessImportHelper) {
    val path = call.request.queryParameters["path"]
    val f = helper.safeResolve(path)
    // A null result and a directory both get the JSON NotFound body.
    if (f != null && f.isFile) {
        // The whole file is read into memory and decoded as UTF-8.
        call.respondText(f.readText(Charsets.UTF_8), ContentType.Text.Plain, HttpStatusCode.OK)
    } else {
        call.respondText("""{"error":"File not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
    }
}
