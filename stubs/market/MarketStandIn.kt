// STAND-IN for the market server (the catalogues and downloads behind the app's extension store), which
// can't be had here. Written from the app's callers (settings/MarketCatalog.kt, model/ModelStorage.kt):
// `GET /<kind>.json` answers {"source", "updatedAt", "items": [...]} for schemes, models, plugins and
// layouts, and `/files/...` the package files. All is built at start from folders: stubs/market/data/<kind>/<id>/
// (meta.json holds the item's fields; a scheme's versions are its subfolders, each zipped below a top folder;
// a layout is its xime.custom.yaml and preview PNGs; a model's files are its folder's, or for "ochwpro" the
// handwriting stand-in's) and the plugin folders with a manifest.json (the plugin samples). Download URLs are
// absolute, made from the request's Host. It listens on the loopback address only.
package com.melrorio.xime.stubs.market

import com.melrorio.xime.stubs.handwriting.OchwproStandIn
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object MarketStandIn {
    /** Serves [data]'s packages and [plugins]' plugin folders on the loopback address; port 0 takes a free one. */
    fun start(port: Int = 0, data: File = File("stubs/market/data"), plugins: File = File("src/test/resources/plugins")): HttpServer {
        val files = mutableMapOf<String, ByteArray>()
        /** Serves [bytes] at [path]; gives its download fields for a base address. */
        fun publish(path: String, bytes: ByteArray): (String) -> Map<String, JsonElement> {
            files[path] = bytes
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            return { base -> mapOf("url" to JsonPrimitive(base + path), "sha256" to JsonPrimitive(sha), "size" to JsonPrimitive("${bytes.size} B"), "sizeBytes" to JsonPrimitive(bytes.size)) }
        }
        fun dirs(kind: String) = File(data, kind).listFiles { f -> f.isDirectory }.orEmpty().sorted()
        fun json(file: File) = Json.parseToJsonElement(file.readText()).jsonObject
        fun obj(vararg pairs: Pair<String, JsonElement>) = JsonObject(mapOf(*pairs))
        fun version(v: String, download: Map<String, JsonElement>) = obj("version" to JsonPrimitive(v), "download" to JsonObject(download))
        fun item(build: (base: String) -> JsonObject) = build

        val catalogs: Map<String, List<(String) -> JsonObject>> = mapOf(
            "schemes" to dirs("schemes").map { dir ->
                val versions = dir.listFiles { f -> f.isDirectory }.orEmpty().sortedByDescending { it.name }.map { v ->
                    v.name to publish("/files/schemes/${dir.name}-${v.name}.zip", zip(v, "${dir.name}-${v.name}/"))
                }
                item { base -> JsonObject(json(File(dir, "meta.json")) + ("versions" to JsonArray(versions.map { (v, dl) -> version(v, dl(base)) }))) }
            },
            "plugins" to plugins.listFiles { f -> File(f, "manifest.json").isFile }.orEmpty().sorted().map { dir ->
                val manifest = json(File(dir, "manifest.json"))
                val v = manifest["version"]!!.jsonPrimitive.content
                val dl = publish("/files/plugins/${dir.name}-$v.zip", zip(dir, ""))
                item { base -> JsonObject(manifest + ("versions" to JsonArray(listOf(version(v, dl(base)))))) }
            },
            "layouts" to dirs("layouts").map { dir ->
                val dl = publish("/files/layouts/${dir.name}/xime.custom.yaml", File(dir, "xime.custom.yaml").readBytes())
                val previews = dir.listFiles { f -> f.name.endsWith(".png") }.orEmpty().sorted()
                    .map { p -> "/files/layouts/${dir.name}/${p.name}".also { files[it] = p.readBytes() } }
                item { base -> JsonObject(json(File(dir, "meta.json")) + ("download" to JsonObject(dl(base))) + ("previews" to JsonArray(previews.map { JsonPrimitive(base + it) }))) }
            },
            "models" to dirs("models").map { dir ->
                val meta = json(File(dir, "meta.json"))
                val source = if (dir.name == "ochwpro") Files.createTempDirectory("ochwpro").toFile().also { OchwproStandIn.install(it) } else dir
                val modelFiles = source.listFiles { f -> f.isFile && f.name != "meta.json" }.orEmpty().sorted()
                    .map { f -> f.name to publish("/files/models/${dir.name}/${f.name}", f.readBytes()) }
                val size = "${modelFiles.sumOf { (n, _) -> File(source, n).length() } / 1024 + 1} KB"
                item { base ->
                    val v = obj(
                        "version" to meta["version"]!!, "size" to JsonPrimitive(size),
                        "files" to JsonArray(modelFiles.map { (n, dl) -> JsonObject(dl(base) + ("name" to JsonPrimitive(n))) }),
                    )
                    JsonObject(meta + ("versions" to JsonArray(listOf(v))))
                }
            },
        )
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val base = "http://" + ex.requestHeaders.getFirst("Host")
            val items = catalogs[path.removePrefix("/").removeSuffix(".json")]?.takeIf { path.endsWith(".json") }
            val body = items?.let {
                obj(
                    "source" to JsonPrimitive("market stand-in"), "updatedAt" to JsonPrimitive(LocalDate.now().toString()),
                    "items" to JsonArray(it.map { item -> item(base) }),
                ).toString().toByteArray()
            } ?: files[path]
            if (body == null) ex.sendResponseHeaders(404, -1) else ex.sendResponseHeaders(200, body.size.toLong())
            body?.let { b -> ex.responseBody.use { it.write(b) } }
            ex.close()
        }
        server.start()
        return server
    }

    /** The files below [dir], zipped below [prefix] with fixed times, so the same folder gives the same bytes. */
    private fun zip(dir: File, prefix: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walk().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
                zip.putNextEntry(ZipEntry(prefix + f.relativeTo(dir).path).apply { time = 0 })
                zip.write(f.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** `MarketStandIn [port]` (default 8765): serves until stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8765)
        println("market stand-in: http://${server.address.hostString}:${server.address.port}")
    }
}
