package com.melrorio.xime.settings

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** Records which package installed which files into the rime folder, with their hashes. */
object SchemaManifestManager {
    @Serializable
    data class Manifest(
        val packageId: String,
        val localFileName: String,
        val downloadUrl: String,
        val downloaded: Boolean,
        val installedFiles: List<String>,
        val sha256: Map<String, String> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true }

    private fun manifestDir(context: Context) = File(SchemaManager.getRimeDir(context), ".manifests")

    fun readManifests(context: Context): List<Manifest> =
        manifestDir(context).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { json.decodeFromString<Manifest>(it.readText()) }.getOrNull() }

    fun createManifest(
        context: Context,
        packageId: String,
        localFileName: String,
        downloadUrl: String,
        downloaded: Boolean,
        installedFiles: List<String>,
    ) {
        val rimeDir = SchemaManager.getRimeDir(context)
        val hashes = installedFiles.mapNotNull { name -> SchemaManager.fileSha256(File(rimeDir, name))?.let { name to it } }.toMap()
        manifestDir(context).mkdirs()
        File(manifestDir(context), "$packageId.json").writeText(
            json.encodeToString(Manifest.serializer(), Manifest(packageId, localFileName, downloadUrl, downloaded, installedFiles, hashes)),
        )
    }

    /** Files that other packages installed with other content than [targetHashes] gives. */
    fun detectConflicts(
        context: Context,
        packageId: String,
        files: List<String>,
        targetHashes: Map<String, String>,
    ): List<FileConflictInfo> {
        val others = readManifests(context).filter { it.packageId != packageId }
        return files.mapNotNull { name ->
            val owners = others.filter { name in it.installedFiles }
            val existing = SchemaManager.fileSha256(File(SchemaManager.getRimeDir(context), name)) ?: return@mapNotNull null
            val newSha = targetHashes[name] ?: return@mapNotNull null
            FileConflictInfo(name, existing, newSha, owners.map { it.packageId })
                .takeIf { owners.isNotEmpty() && it.isRealConflict() }
        }
    }
}
