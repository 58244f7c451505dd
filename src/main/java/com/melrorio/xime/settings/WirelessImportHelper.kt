package com.melrorio.xime.settings

import android.content.Context
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFilePath
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

/** JSON for the small bodies the settings read. */
val configJson = Json { ignoreUnknownKeys = true }

/** A file or folder below the app's files folder; [path] is relative to it. */
@Serializable
data class FileTreeNode(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long = 0,
    val children: List<FileTreeNode> = emptyList(),
)

internal val FileTreeSerializer = FileTreeNode.serializer()

/**
 * Wireless import: a small HTTP server (ktor, CIO engine) that shows the app's files (the rime folder among
 * them) to a browser on the same network, sends and deletes them, and imports uploads like a picked file.
 */
class WirelessImportHelper(val context: Context) {
    private var server: EmbeddedServer<*, *>? = null

    /** Starts the server on [port] (0 takes a free one) and returns the port it listens on. */
    suspend fun start(port: Int = DEFAULT_PORT): Int {
        stop()
        val helper = this
        val s = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            routing {
                get("/") { serveIndex(helper) }
                get("/assets/{file...}") { serveAssetFile(helper) }
                get("/api/files") { serveFileTree(helper) }
                get("/api/file") { serveFileContent(helper) }
                get("/api/download") { downloadFile(helper) }
                post("/api/delete") { WirelessImportDeleteHandler(helper)(this) }
                post("/api/upload") { upload() }
            }
        }
        server = s.startSuspend(wait = false)
        return s.engine.resolvedConnectors().first().port
    }

    fun stop() {
        server?.stop(200, 1000)
        server = null
    }

    /** [path] below the app's files folder, or null when it is blank, missing, or leads outside it. */
    fun safeResolve(path: String?): File? {
        if (path.isNullOrBlank()) return null
        val root = context.filesDir.canonicalFile
        return File(root, path).canonicalFile.takeIf { it.exists() && it.path.startsWith(root.path + File.separator) }
    }

    fun buildNode(file: File): FileTreeNode = FileTreeNode(
        file.name,
        file.relativeTo(context.filesDir).path,
        file.isDirectory,
        if (file.isFile) file.length() else 0,
        file.listFiles().orEmpty().sortedBy { it.name }.map { buildNode(it) },
    )

    /** The page and its assets ship in assets/www. */
    suspend fun serveAsset(call: ApplicationCall, assetPath: String) {
        val bytes = runCatching { context.assets.open(assetPath).use { it.readBytes() } }.getOrNull()
            ?: return call.respond(HttpStatusCode.NotFound)
        call.respondBytes(bytes, ContentType.defaultForFilePath(assetPath))
    }

    /** Each uploaded file goes through [SchemaManager.saveImportedFile]; answers one result per file. */
    private suspend fun RoutingContext.upload() {
        val results = mutableListOf<UploadResult>()
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) {
                val name = part.originalFileName.orEmpty()
                val r = SchemaManager.saveImportedFile(context, part.provider().toInputStream(), name)
                val conflicts = r.conflicts.joinToString { "${it.fileName} (${it.claimedBy.joinToString()})" }
                results += UploadResult(name, r.success, if (r.success) null else "${tr(R.string.s_daorushibai)} $conflicts".trim())
            }
            part.dispose()
        }
        val body = buildJsonArray {
            results.forEach { addJsonObject { put("fileName", it.fileName); put("success", it.success); put("error", it.error) } }
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }

    companion object {
        const val DEFAULT_PORT = 8848

        /** This device's address on the local network, for the browser's address bar. */
        fun lanAddress(): String = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "localhost"
    }
}
