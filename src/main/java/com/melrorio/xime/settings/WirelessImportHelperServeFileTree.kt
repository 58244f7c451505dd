/*
 * Encodes the tree that helper.buildNode builds from the app's files directory as JSON through
 * FileTreeSerializer.
 */
package com.melrorio.xime.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json

/** Responds with the file tree of internal storage as JSON. */
internal suspend fun RoutingContext.serveFileTree(helper: WirelessImportHelper) {
    val root = helper.context.filesDir
    // Without a files directory there is no tree to build, so the handler ends with a bare 500.
    if (root == null) {
        call.respond(HttpStatusCode.InternalServerError)
        return
    }
    val json = Json.encodeToString(
        FileTreeSerializer,
        helper.buildNode(root)
    )
    call.respondText(json, ContentType.Application.Json)
}
