/*
 * Handles a request whose JSON body names a "path": it decodes the body, hands the path to
 * helper.safeResolve, then deletes a regular file or an empty directory. It always answers with a
 * small JSON object carrying a success flag.
 */
package com.melrorio.xime.settings

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readBuffer
import io.ktor.utils.io.core.readText
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Deletes a file or empty directory
 */
class WirelessImportDeleteHandler(private val helper: WirelessImportHelper) {

    suspend operator fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        // If the Content-Type header is malformed, the request fails as a bad request. If the
        // header has no charset, the body is decoded as UTF-8.
        val charset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException(
                "Illegal Content-Type format: ${call.request.headers["Content-Type"]}",
                e,
            )
        }
        val body = call.receive<ByteReadChannel>().readBuffer().readText(charset)
        val path = try {
            // A non-JSON body, a non-object body or a non-primitive "path" throws and is caught
            // here, as is an absent "path". Each case leaves a null path, which is still passed to
            // safeResolve.
            configJson.parseToJsonElement(body).jsonObject["path"]?.jsonPrimitive?.content
        } catch (_: Exception) {
            null
        }

        val file = helper.safeResolve(path)
        if (file == null) {
            call.respondText(
                """{"success":false,"error":"Not found"}""",
                ContentType.Application.Json,
                HttpStatusCode.NotFound,
            )
            return
        }

        // 只允许删除空目录
        val deleted = if (file.isDirectory) {
            val children = file.listFiles()
            // If listing fails (null) or the directory has children, nothing is deleted and the
            // result counts as a failure.
            if (children != null && children.isEmpty()) file.delete() else false
        } else {
            file.delete()
        }

        // No status is given, so a failed delete is still reported with the default status and
        // only the JSON flag tells it apart.
        call.respondText(
            if (deleted) """{"success":true}"""
            else         """{"success":false,"error":"Delete failed"}""",
            ContentType.Application.Json,
        )
    }
}
