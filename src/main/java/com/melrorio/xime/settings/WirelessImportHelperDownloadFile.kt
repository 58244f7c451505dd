/*
 * Streams a resolved file to the client as a download; a missing path, an unresolved file or a
 * directory gets a 404 with a JSON error.
 */
package com.melrorio.xime.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** Sends the file named by the `path` query parameter as an attachment. */
internal suspend fun RoutingContext.downloadFile(helper: WirelessImportHelper) {
    val path = call.request.queryParameters["path"]
    val f = helper.safeResolve(path)
    if (f != null && f.isFile) {
        // Set before respondFile, because headers cannot change once the body is sent.
        call.response.header("Content-Disposition", "attachment; filename=\"" + f.name + "\"")
        call.respondFile(f)
    } else {
        call.respondText("""{"error":"File not found"}""", ContentType.Application.Json, HttpStatusCode.NotFound)
    }
}
