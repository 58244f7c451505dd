/*
 * Builds a map from relative path to SHA-256 digest for every file that a scheme's market
 * directory would import, running on Dispatchers.IO. Each regular file in that directory is
 * handled by its extension. Zip and tar.gz/tgz archives are read twice: the first pass gathers
 * entry names so SchemaManager.findSchemaBaseDir can choose a prefix, and the second pass hashes
 * each entry with that prefix stripped. Any other file is hashed under its own name. Directories,
 * AppleDouble entries and names that isProtectedImportName flags are left out, and a later file or
 * entry with the same relative path overwrites an earlier one.
 */
package com.melrorio.xime.settings

import android.content.Context
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Compute SHA-256 for each file the market files of a scheme would import,
 * keyed by its path relative to the schema base directory.
 */
internal suspend fun computeTargetSha256Map(context: Context, schemeId: String): Map<String, String> =
    withContext(Dispatchers.IO) {
        val marketDir = SchemaManager.getMarketDir(context, schemeId)
        if (!marketDir.exists()) return@withContext emptyMap()
        // A null from listFiles also yields an empty map, and subdirectories of the market
        // directory are never descended into.
        val marketFiles = marketDir.listFiles()?.filter { it.isFile } ?: return@withContext emptyMap()
        val result = mutableMapOf<String, String>()

        for (marketFile in marketFiles) {
            val marketFileName = marketFile.name
            when {
                marketFileName.endsWith(".zip", ignoreCase = true) -> {
                    val zipEntryNames = mutableListOf<String>()
                    // This pass only collects names, because the base directory must be known
                    // before any entry path can be made relative.
                    ZipFile(marketFile).use { zip ->
                        zip.entries().asSequence()
                            .filter { !it.isDirectory && !SchemaManager.isAppleDouble(it.name) }
                            .forEach { zipEntryNames.add(it.name) }
                    }
                    val baseDir = SchemaManager.findSchemaBaseDir(zipEntryNames)

                    ZipFile(marketFile).use { zip ->
                        for (entry in zip.entries().asSequence()) {
                            if (entry.isDirectory) continue
                            val entryName = entry.name
                            if (SchemaManager.isAppleDouble(entryName)) continue
                            // removePrefix leaves names that lack the prefix unchanged; for
                            // example, with baseDir "rime/" the entry "rime/a.yaml" becomes
                            // "a.yaml", while "other/b.yaml" stays as it is.
                            val relativePath = entryName.removePrefix(baseDir)
                            // The protected check uses the relative path, so archive entries
                            // follow the same rule as loose files.
                            if (SchemaManager.isProtectedImportName(relativePath)) continue
                            val sha = zip.getInputStream(entry).use { input ->
                                SchemaManager.streamSha256(input)
                            }
                            result[relativePath] = sha
                        }
                    }
                }
                marketFileName.endsWith(".tar.gz", ignoreCase = true) ||
                    marketFileName.endsWith(".tgz", ignoreCase = true) -> {
                    val firstPassNames = mutableListOf<String>()
                    // A tar stream can only be read forward, so the name pass and the hashing pass
                    // each decompress the archive from the start.
                    BufferedInputStream(FileInputStream(marketFile), DEFAULT_BUFFER_SIZE).use { bufferedStream ->
                        val gzipStream = GzipCompressorInputStream(bufferedStream)
                        TarArchiveInputStream(gzipStream).use { tarInputStream ->
                            var entry = tarInputStream.nextEntry
                            while (entry != null) {
                                if (!entry.isDirectory && !SchemaManager.isAppleDouble(entry.name)) {
                                    firstPassNames.add(entry.name)
                                }
                                entry = tarInputStream.nextEntry
                            }
                        }
                    }
                    val baseDir = SchemaManager.findSchemaBaseDir(firstPassNames)

                    BufferedInputStream(FileInputStream(marketFile), DEFAULT_BUFFER_SIZE).use { bufferedStream ->
                        val gzipStream = GzipCompressorInputStream(bufferedStream)
                        TarArchiveInputStream(gzipStream).use { tarInputStream ->
                            var entry = tarInputStream.nextEntry
                            while (entry != null) {
                                val entryName = entry.name
                                if (!entry.isDirectory && !SchemaManager.isAppleDouble(entryName)) {
                                    val relativePath = entryName.removePrefix(baseDir)
                                    if (!SchemaManager.isProtectedImportName(relativePath)) {
                                        // Reading from the tar stream yields only the current
                                        // entry's bytes, and nextEntry then moves on to the next
                                        // header.
                                        val sha = SchemaManager.streamSha256(tarInputStream)
                                        result[relativePath] = sha
                                    }
                                }
                                entry = tarInputStream.nextEntry
                            }
                        }
                    }
                }
                else -> {
                    if (!SchemaManager.isProtectedImportName(marketFile.name)) {
                        val sha = SchemaManager.fileSha256(marketFile)
                        // Loose files for which fileSha256 returns null are left out of the map.
                        if (sha != null) {
                            result[marketFile.name] = sha
                        }
                    }
                }
            }
        }
        result
    }
