/*
 * Answers with the www/index.html asset through helper.serveAsset.
 */
package com.melrorio.xime.settings

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.serveIndex(helper: WirelessImportHelper) {
    helper.serveAsset(call, "www/index.html")
}
