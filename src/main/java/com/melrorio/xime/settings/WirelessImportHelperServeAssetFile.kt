/*
 * Serves web assets for a multi-segment file path, rejecting blank paths and any containing "..".
 */
package com.melrorio.xime.settings

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.serveAssetFile(helper: WirelessImportHelper) {
    // Segments are rejoined with "/", e.g. ["css","app.css"] becomes "css/app.css".
    val file = call.parameters.getAll("file")?.joinToString("/")
    if (file.isNullOrBlank() || file.contains("..")) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    helper.serveAsset(call, "www/assets/$file")
}
