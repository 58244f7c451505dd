package com.melrorio.xime.settings

import android.content.Context
import com.melrorio.xime.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlin.text.endsWith
import kotlin.text.removeSuffix

object SchemaManager {

    /**
     * Save an imported file to the appropriate location based on type.
     *
     * Routes:
     * - Font files → rime/fonts/
     * - Image files → rime/themes/
     * - Archives → market directory of a newly generated import id, not installed yet
     * - Any other file → copied directly to rime/ as a loose file
     *
     * @return ImportResult containing success status, direct-install flag, and
     *         the conflicts found for tracked files
     */
    suspend fun saveImportedFile(
        context: Context,
        inputStream: InputStream,
        displayName: String,
        autoEnable: Boolean = true,
    ): ImportResult = withContext(Dispatchers.IO) {
        // Every type check and target path below uses the sanitized name, never displayName.
        val safeName = sanitizeDisplayName(displayName)

        // Checks run font, image, archive in that order; the first match wins and anything
        // unmatched falls through to rime/.
        if (isFont(safeName)) {
            val dir = getFontsDir(context)
            try {
                dir.mkdirs()
                val targetFile = File(dir, safeName)
                inputStream.use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                }
                FileLogger.i("SchemaManager", "Imported $safeName -> rime/fonts/")
                return@withContext ImportResult(success = true)
            } catch (e: Exception) {
                FileLogger.e("SchemaManager", "Failed to import font $safeName", e)
                return@withContext ImportResult(success = false)
            }
        }

        if (isImage(safeName)) {
            val dir = getThemesDir(context)
            try {
                dir.mkdirs()
                val targetFile = File(dir, safeName)
                inputStream.use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                }
                FileLogger.i("SchemaManager", "Imported $safeName -> rime/themes/")
                return@withContext ImportResult(success = true)
            } catch (e: Exception) {
                FileLogger.e("SchemaManager", "Failed to import image $safeName", e)
                return@withContext ImportResult(success = false)
            }
        }

        if (isArchive(safeName)) {
            // Archive files are NOT installed immediately; they are only stored
            // in the market directory under a generated import id.
            val packageId = generateImportId()
            val packageDir = getMarketDir(context, packageId)
            try {
                packageDir.mkdirs()
                val targetFile = File(packageDir, safeName)
                inputStream.use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                }
                FileLogger.i("SchemaManager", "Imported $safeName -> $packageId (not installed yet)")
                return@withContext ImportResult(success = true)
            } catch (e: Exception) {
                FileLogger.e("SchemaManager", "Failed to import archive $safeName", e)
                // Removes the directory for the generated id so a failed copy leaves no partial
                // package behind; cleanup errors are ignored so the failure result is still
                // returned.
                try {
                    if (packageDir.exists()) packageDir.deleteRecursively()
                } catch (_: Exception) {}
                return@withContext ImportResult(success = false)
            }
        }

        val rimeDir = getRimeDir(context)
        try {
            rimeDir.mkdirs()
            val shouldTrack = shouldTrackImportedFile(safeName)
            var stagedFile: File? = null
            if (shouldTrack) {
                // Stage the content first so its hash can be checked for conflicts
                val tempFile = File.createTempFile("import_stage_", ".tmp", context.cacheDir)
                // The caller's stream is fully consumed and closed here, so the copy below must
                // read from the staged file rather than from inputStream.
                inputStream.use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }

                val sha = fileSha256(tempFile)
                // When no hash can be computed, the conflict check is skipped and the file is
                // still installed and tracked.
                if (sha != null) {
                    val packageId = manifestPackageIdFor(safeName)
                    val files = listOf(safeName)
                    val targetHashes = mapOf(safeName to sha)
                    val conflicts = SchemaManifestManager.detectConflicts(
                        context, packageId, files, targetHashes,
                    )
                    if (conflicts.isNotEmpty()) {
                        val blockedBy = conflicts.flatMap { it.claimedBy }
                        FileLogger.w("SchemaManager", "Import rejected, $safeName conflicts with: $blockedBy")
                        tempFile.delete()
                        return@withContext ImportResult(
                            success = false,
                            conflicts = conflicts,
                        )
                    }
                }
                // Set only after the conflict check passes; a rejected import deletes the temp
                // file itself and never reaches the copy.
                stagedFile = tempFile
            }

            try {
                val targetFile = File(rimeDir, safeName)
                val source = if (stagedFile != null) {
                    FileInputStream(stagedFile)
                } else {
                    inputStream
                }
                source.use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                }

                // Auto-enable the schema if requested
                if (autoEnable && safeName.endsWith(".schema.yaml")) {
                    // For example, "luna_pinyin.schema.yaml" gives the schema id "luna_pinyin".
                    val schemaId = safeName.removeSuffix(".schema.yaml")
                    val enabled = getEnabledSchemas(context).toMutableList()
                    // Prevents duplicate ids and skips the write when the schema is already
                    // enabled.
                    if (!enabled.contains(schemaId)) {
                        enabled.add(schemaId)
                        setEnabledSchemas(context, enabled)
                    }
                }

                // The manifest is written only after the file has been copied, so a failed copy
                // leaves no manifest claiming it.
                if (shouldTrack) {
                    val packageId = manifestPackageIdFor(safeName)
                    SchemaManifestManager.createManifest(
                        context = context,
                        packageId = packageId,
                        localFileName = safeName,
                        downloadUrl = "",
                        downloaded = false,
                        installedFiles = listOf(safeName),
                    )
                }

                FileLogger.i(
                    "SchemaManager",
                    "Imported $safeName -> rime/ (direct${if (shouldTrack) ", tracked" else ""})",
                )
                // Only this path reports directInstall; font, image and archive imports leave it
                // unset.
                return@withContext ImportResult(success = true, directInstall = true)
            } finally {
                // Runs on success and on failure, so the staged copy never outlives the call;
                // exceptions still reach the outer catch.
                stagedFile?.delete()
            }
        } catch (e: Exception) {
            FileLogger.e("SchemaManager", "Failed to import $safeName directly", e)
            return@withContext ImportResult(success = false)
        }
    }

    /** What an import did; [conflicts] lists tracked files that another package already holds with other content. */
    data class ImportResult(
        val success: Boolean,
        val directInstall: Boolean = false,
        val conflicts: List<FileConflictInfo> = emptyList(),
    )

    private val FONT_EXTENSIONS = listOf(".ttf", ".otf", ".ttc")
    private val IMAGE_EXTENSIONS = listOf(".png", ".jpg", ".jpeg", ".webp", ".gif")
    private val ARCHIVE_EXTENSIONS = listOf(".zip", ".tar.gz", ".tgz")
    private const val ENABLED_SCHEMAS = "enabled_schemas"

    /** Rime's user folder: schemas, dictionaries, user data and the deployed build. */
    fun getRimeDir(context: Context): File = File(context.filesDir, "rime")

    fun getFontsDir(context: Context): File = File(getRimeDir(context), "fonts")

    fun getThemesDir(context: Context): File = File(getRimeDir(context), "themes")

    /** Downloaded or imported packages, one folder each, before they are installed. */
    fun getMarketDir(context: Context, packageId: String): File = File(context.filesDir, "market/$packageId")

    /** The schemas Rime deploys and lists, in order. */
    fun getEnabledSchemas(context: Context): List<String> =
        SettingsPreferences.prefs(context).getString(ENABLED_SCHEMAS, null)?.split(',')?.filter { it.isNotEmpty() }
            ?: listOf(SettingsPreferences.DEFAULT_SCHEMA, "stroke")

    fun setEnabledSchemas(context: Context, schemaIds: List<String>) =
        SettingsPreferences.prefs(context).edit().putString(ENABLED_SCHEMAS, schemaIds.joinToString(",")).apply()

    /** A schema is compiled when the last deploy built it into rime/build. */
    fun isSchemaCompiled(context: Context, schemaId: String): Boolean =
        File(getRimeDir(context), "build/$schemaId.schema.yaml").exists()

    private fun isFont(name: String) = FONT_EXTENSIONS.any { name.endsWith(it, ignoreCase = true) }

    private fun isImage(name: String) = IMAGE_EXTENSIONS.any { name.endsWith(it, ignoreCase = true) }

    private fun isArchive(name: String) = ARCHIVE_EXTENSIONS.any { name.endsWith(it, ignoreCase = true) }

    /** Keeps the last path segment only, so a name can't leave the target folder. */
    private fun sanitizeDisplayName(displayName: String): String =
        displayName.substringAfterLast('/').substringAfterLast('\\').trim().ifEmpty { "imported" }
            .let { if (it == "." || it == "..") "imported" else it }

    /** Schemas and dictionaries are tracked by a manifest, so that packages can't silently overwrite them. */
    private fun shouldTrackImportedFile(name: String) = name.endsWith(".yaml") || name.endsWith(".txt")

    private fun manifestPackageIdFor(fileName: String) = "local_$fileName"

    private fun generateImportId() = "import_${System.currentTimeMillis()}"

    fun fileSha256(file: File): String? = runCatching { file.inputStream().use { streamSha256(it) } }.getOrNull()

    fun streamSha256(input: InputStream): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
