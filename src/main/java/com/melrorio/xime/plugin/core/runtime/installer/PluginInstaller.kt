package com.melrorio.xime.plugin.core.runtime.installer

import com.melrorio.xime.plugin.core.model.PluginInfo
import kotlinx.serialization.json.Json
import java.io.File
import java.util.zip.ZipFile
import kotlin.io.path.createTempDirectory

/** Reads a plugin's manifest.json and copies a plugin package (a folder, or a zip of one) into the plugins folder. */
object PluginInstaller {
    const val MANIFEST = "manifest.json"
    private val json = Json { ignoreUnknownKeys = true }
    private val safeId = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

    fun readManifest(dir: File): PluginInfo? = File(dir, MANIFEST).takeIf { it.isFile }
        ?.let { runCatching { json.decodeFromString<PluginInfo>(it.readText()) }.getOrNull() }

    /**
     * The manifest may sit at the package's top or in its one top folder. Gives null, installing nothing, when no
     * manifest reads, its id can't name a folder, or its entry script is missing.
     */
    fun install(source: File, pluginsDir: File): PluginInfo? {
        val unpacked = if (source.isDirectory) null else unzip(source) ?: return null
        try {
            val root = unpacked ?: source
            val pkg = (listOf(root) + root.listFiles().orEmpty().filter { it.isDirectory })
                .firstOrNull { readManifest(it) != null } ?: return null
            val info = readManifest(pkg)!!
            if (!safeId.matches(info.id) || !File(pkg, info.main).isFile) return null
            val dest = File(pluginsDir, info.id)
            dest.deleteRecursively()
            pkg.copyRecursively(dest)
            return info
        } finally {
            unpacked?.deleteRecursively()
        }
    }

    private fun unzip(zip: File): File? {
        val out = createTempDirectory("plugin").toFile()
        return runCatching {
            ZipFile(zip).use { z ->
                for (e in z.entries()) {
                    val f = File(out, e.name).canonicalFile
                    require(f.path.startsWith(out.canonicalPath + File.separator)) { "bad entry ${e.name}" }
                    if (e.isDirectory) f.mkdirs() else {
                        f.parentFile?.mkdirs()
                        z.getInputStream(e).use { input -> f.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            out
        }.getOrElse { out.deleteRecursively(); null }
    }
}
