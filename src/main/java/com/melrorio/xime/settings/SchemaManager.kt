package com.melrorio.xime.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.util.zip.ZipFile

/** A schema found in the rime folder: its id and the name its `schema/name` gives. */
data class SchemaMeta(val id: String, val name: String?)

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
        var stagedFile: File? = null
        try {
            rimeDir.mkdirs()
            val shouldTrack = shouldTrackImportedFile(safeName)
            if (shouldTrack) {
                // Stage the content first so its hash can be checked for conflicts
                val tempFile = File.createTempFile("import_stage_", ".tmp", context.cacheDir)
                // Set at once, so a failure in the copy, the hash or the conflict check still
                // deletes it; a rejected import deletes it itself and never reaches the copy.
                stagedFile = tempFile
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
            stagedFile?.delete()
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
    fun getMarketDir(context: Context, packageId: String = ""): File = File(context.filesDir, "market/$packageId")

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

    private fun generateImportId() = "$IMPORT_PREFIX${System.currentTimeMillis()}"

    const val IMPORT_PREFIX = "import_"
    private val PROTECTED_FILES = setOf("installation.yaml", "user.yaml", "default.custom.yaml")
    private val SCHEMA_NAME = Regex("""^\s+name:\s*["']?([^"'\n#]+?)["']?\s*$""", RegexOption.MULTILINE)

    fun getFileName(context: Context, uri: Uri): String? =
        if (uri.scheme == "file") uri.lastPathSegment
        else context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }

    suspend fun importSchemaFile(context: Context, uri: Uri): ImportResult = ImportSchemaFileTask(context, uri).run()

    suspend fun importFromUrl(context: Context, url: String, onProgress: (Long, Long) -> Unit = { _, _ -> }): ImportResult =
        ImportFromUrlTask(null, url, context, null, onProgress).run()

    /** macOS archive litter: resource forks and their folder. */
    fun isAppleDouble(name: String) = name.startsWith("__MACOSX/") || name.substringAfterLast('/').startsWith("._")

    /** The folder of an archive's top schema file (with its slash), which its paths are taken relative to; "" for none. */
    fun findSchemaBaseDir(entryNames: List<String>): String =
        entryNames.filter { it.endsWith(".schema.yaml") }.minByOrNull { it.count { c -> c == '/' } }
            ?.substringBeforeLast('/', "")?.let { if (it.isEmpty()) "" else "$it/" } ?: ""

    /** Paths a package may not write: outside the rime folder, Rime's own state, the build and hidden folders. */
    fun isProtectedImportName(relativePath: String): Boolean {
        val parts = relativePath.split('/')
        return relativePath.isBlank() || relativePath.startsWith("/") || ".." in parts || parts[0].startsWith(".") ||
            parts[0] == "build" || parts[0].endsWith(".userdb") || relativePath in PROTECTED_FILES
    }

    fun discoverSchemas(context: Context): List<SchemaMeta> =
        getRimeDir(context).listFiles { f -> f.name.endsWith(".schema.yaml") }.orEmpty()
            .map { SchemaMeta(it.name.removeSuffix(".schema.yaml"), SCHEMA_NAME.find(it.readText())?.groupValues?.get(1)) }
            .sortedWith(SchemaNameComparator())

    /** What installing a downloaded or imported package did; [conflicts] stop it before any file is written. */
    data class InstallFromDirResult(
        val success: Boolean,
        val schemaIds: List<String> = emptyList(),
        val conflicts: List<FileConflictInfo> = emptyList(),
        val error: String? = null,
    )

    /**
     * Installs the package kept in the market folder of [sid] into rime/: archives are unpacked below their
     * schema folder, loose files copied. Files other packages hold with other content stop the install;
     * shared presets may be overridden and are kept per package. Without [copyDictsToUserData], dictionaries
     * already in rime/ are kept. The new schemas are enabled.
     */
    suspend fun installPackageFromMarketDir(
        context: Context,
        sid: String,
        name: String,
        version: String?,
        copyDictsToUserData: Boolean,
    ): InstallFromDirResult = withContext(Dispatchers.IO) {
        try {
            val marketFiles = getMarketDir(context, sid).listFiles()?.filter { it.isFile }.orEmpty()
            if (marketFiles.isEmpty()) return@withContext InstallFromDirResult(false, error = tr(R.string.s_yasuobaobucunzai))
            val hashes = computeTargetSha256Map(context, sid)
            if (hashes.isEmpty()) return@withContext InstallFromDirResult(false, error = tr(R.string.s_guidangzhongmeiyouwenjian))
            val shared = RimeSharedFiles.names(context)
            val conflicts = SchemaManifestManager.detectConflicts(context, sid, hashes.keys.filter { it !in shared }, hashes)
            if (conflicts.isNotEmpty()) return@withContext InstallFromDirResult(false, conflicts = conflicts)
            val rimeDir = getRimeDir(context)
            val installed = mutableListOf<String>()
            for (file in marketFiles) readPackageFile(file) { path, input ->
                val target = File(rimeDir, path)
                if (isProtectedImportName(path) || (!copyDictsToUserData && path.endsWith(".dict.yaml") && target.exists())) return@readPackageFile
                target.parentFile?.mkdirs()
                target.outputStream().use { input.copyTo(it) }
                installed += path
            }
            installed.filter { it in shared }.forEach { SharedPresetOverrides.recordIfOverrides(context, sid, it) }
            SchemaManifestManager.createManifest(
                context, sid, marketFiles.first().name, "", !sid.startsWith(IMPORT_PREFIX), installed, name, version.orEmpty(),
            )
            val schemaIds = installed.filter { '/' !in it && it.endsWith(".schema.yaml") }.map { it.removeSuffix(".schema.yaml") }
            setEnabledSchemas(context, (getEnabledSchemas(context) + schemaIds).distinct())
            FileLogger.i("SchemaManager", "Installed $sid: ${installed.size} files, schemas $schemaIds")
            InstallFromDirResult(true, schemaIds)
        } catch (e: Exception) {
            FileLogger.e("SchemaManager", "Install of $sid failed", e)
            InstallFromDirResult(false, error = tr(R.string.s_anzhuangyichang, e.message))
        }
    }

    /** Calls [action] with each file of a market file: its path below the archive's schema folder, and its bytes. */
    private fun readPackageFile(file: File, action: (String, InputStream) -> Unit) {
        val name = file.name.lowercase()
        fun tar() = TarArchiveInputStream(GzipCompressorInputStream(file.inputStream().buffered()))
        when {
            name.endsWith(".zip") -> ZipFile(file).use { zip ->
                val entries = zip.entries().toList().filter { !it.isDirectory && !isAppleDouble(it.name) }
                val base = findSchemaBaseDir(entries.map { it.name })
                entries.forEach { e -> zip.getInputStream(e).use { action(e.name.removePrefix(base), it) } }
            }
            name.endsWith(".tar.gz") || name.endsWith(".tgz") -> {
                fun TarArchiveInputStream.files() = generateSequence { nextEntry }.filter { !it.isDirectory && !isAppleDouble(it.name) }
                val base = tar().use { t -> findSchemaBaseDir(t.files().map { it.name }.toList()) }
                tar().use { t -> t.files().forEach { action(it.name.removePrefix(base), t) } }
            }
            else -> file.inputStream().use { action(file.name, it) }
        }
    }

    /** Drops Rime's build folder; the next deploy compiles every schema again. */
    fun cleanRimeDir(context: Context) = File(getRimeDir(context), "build").deleteRecursively()

    fun deleteSchemaFiles(context: Context, packageId: String) = SchemaManifestManager.uninstallWithManifest(context, packageId)

    fun deleteSchemeArchive(context: Context, packageId: String): Boolean = getMarketDir(context, packageId).deleteRecursively()

    fun fileSha256(file: File): String? = runCatching { file.inputStream().use { streamSha256(it) } }.getOrNull()

    fun streamSha256(input: InputStream): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
