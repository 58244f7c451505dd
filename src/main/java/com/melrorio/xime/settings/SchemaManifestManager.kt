/*
 * Keeps one JSON manifest per package under rime/.manifests, listing the files the package
 * installed into rime/ and their SHA-256 hashes. SchemaManager writes a manifest after installing
 * and calls detectConflicts before it writes files. Uninstall reads every manifest, so it deletes
 * only files that no other package lists. The BUILTIN manifest claims the shipped asset files, and
 * shared presets are left out of claims and deletions.
 */
package com.melrorio.xime.settings

import android.content.Context
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** Records which package installed which files into the rime folder, with their hashes. */
object SchemaManifestManager {
    /** One installed package: its manifest. */
    @Serializable
    data class MarketPackageInfo(
        val packageId: String,
        val localFileName: String,
        val downloadUrl: String,
        val downloaded: Boolean,
        val installedFiles: List<String>,
        val sha256: Map<String, String> = emptyMap(),
        val name: String = "",
        val version: String = "",
    )

    /** The package that claims the files the app ships in assets/rime. */
    const val BUILTIN = "builtin"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The folder name starts with a dot, and SchemaManager.isProtectedImportName rejects such
     * paths, so packages can't write into it.
     */
    private fun manifestDir(context: Context) = File(SchemaManager.getRimeDir(context), ".manifests")

    /**
     * A manifest that can't be read or decoded is skipped instead of failing the whole list.
     */
    fun readManifests(context: Context): List<MarketPackageInfo> =
        manifestDir(context).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { json.decodeFromString<MarketPackageInfo>(it.readText()) }.getOrNull() }

    /**
     * Hides the builtin manifest and sorts by package id.
     */
    fun getInstalledPackages(context: Context): List<MarketPackageInfo> =
        readManifests(context).filter { it.packageId != BUILTIN }.sortedBy { it.packageId }

    fun createManifest(
        context: Context,
        packageId: String,
        localFileName: String,
        downloadUrl: String,
        downloaded: Boolean,
        installedFiles: List<String>,
        name: String = "",
        version: String = "",
    ) {
        val rimeDir = SchemaManager.getRimeDir(context)
        // Hashes come from the files as they now lie in rime/; a file that can't be read gets no
        // hash but stays in installedFiles.
        val hashes = installedFiles.mapNotNull { name -> SchemaManager.fileSha256(File(rimeDir, name))?.let { name to it } }.toMap()
        manifestDir(context).mkdirs()
        // Each manifest is stored as "<packageId>.json", so writing again for the same id replaces
        // it.
        File(manifestDir(context), "$packageId.json").writeText(
            json.encodeToString(
                MarketPackageInfo.serializer(),
                MarketPackageInfo(packageId, localFileName, downloadUrl, downloaded, installedFiles, hashes, name, version),
            ),
        )
    }

    /** The files shipped in assets/rime that lie in rime/ are claimed by [BUILTIN]; shared presets stay free. */
    fun refreshBuiltinManifest(context: Context) {
        val rimeDir = SchemaManager.getRimeDir(context)
        // Keeps only asset names that exist as files in rime/, minus the shared presets.
        val shipped = context.assets.list("rime").orEmpty().filter { File(rimeDir, it).isFile } - RimeSharedFiles.names(context)
        createManifest(context, BUILTIN, "", "", false, shipped)
    }

    /**
     * Removes the files of [packageId] that no other package claims, restores the shared presets it
     * overrode, disables its schemas and drops its manifest.
     */
    fun uninstallWithManifest(context: Context, packageId: String): UninstallResult {
        val manifests = readManifests(context)
        // Without a manifest nothing is deleted, and the result reports manifestExisted = false.
        val own = manifests.firstOrNull { it.packageId == packageId }
            ?: return UninstallResult(false, manifestExisted = false, message = tr(R.string.s_qingdanbucunzai_qingshiyongchu_f9baa))
        // Files listed by any other manifest, builtin included, are kept.
        val claimed = manifests.filter { it.packageId != packageId }.flatMap { it.installedFiles }.toSet()
        val shared = RimeSharedFiles.names(context)
        val rimeDir = SchemaManager.getRimeDir(context)
        // Only files actually deleted count; for example, three files, one claimed elsewhere and
        // one already gone, give a removed size of 1.
        val removed = own.installedFiles.filter { it !in claimed && it !in shared && File(rimeDir, it).delete() }
        // Shared presets are restored rather than deleted.
        SharedPresetOverrides.restoreAfterUninstall(context, packageId, own.installedFiles.filter { it in shared })
        // Only schemas whose files were deleted here are disabled.
        val schemaIds = removed.filter { it.endsWith(".schema.yaml") }.map { it.removeSuffix(".schema.yaml") }
        SchemaManager.setEnabledSchemas(context, SchemaManager.getEnabledSchemas(context) - schemaIds.toSet())
        // The manifest is dropped last, after the files and settings are handled.
        File(manifestDir(context), "$packageId.json").delete()
        return UninstallResult(true, removed.size, message = tr(R.string.s_yishanchu_gewenjian, removed.size))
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
            // A file that isn't in rime/ or can't be hashed yields no conflict.
            val existing = SchemaManager.fileSha256(File(SchemaManager.getRimeDir(context), name)) ?: return@mapNotNull null
            val newSha = targetHashes[name] ?: return@mapNotNull null
            // A conflict is reported only when another package lists the file and isRealConflict
            // holds.
            FileConflictInfo(name, existing, newSha, owners.map { it.packageId })
                .takeIf { owners.isNotEmpty() && it.isRealConflict() }
        }
    }
}
