/*
 * Downloads a URL into a temporary file in the cache directory, hashes it as it goes, and hands
 * the file to SchemaManager.saveImportedFile. run works out the file name and calls fetchToFile.
 * fetchToFile builds an OkHttp client and passes the response to downloadBody. A non-null result
 * coming back up that chain means failure and is returned as it is. The temporary file is deleted
 * once it exists, and any Exception becomes ImportResult(false).
 */
package com.melrorio.xime.settings

import android.content.Context
import android.util.Log
import com.melrorio.xime.settings.SchemaManager.ImportResult
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class ImportFromUrlTask(
    private val archiveName: String?,
    private val url: String,
    private val context: Context,
    private val expectedSha256: String?,
    private val onProgress: (Long, Long) -> Unit,
) {
    suspend fun run(): ImportResult {
        // Name precedence is archiveName, then the last URL path segment, then "download". A URL
        // ending in "/pack.zip?dl=1" gives "pack.zip", and one ending in "/" gives "download".
        val fileName = archiveName
            ?: url.substringBefore('?').substringAfterLast("/").takeIf { it.isNotBlank() }
            ?: "download"

        return try {
            val tmpFile = File.createTempFile("import_", ".tmp", context.cacheDir)
            try {
                // A non-null value is a failure result. Returning it here still runs the finally
                // block, so the temporary file is deleted.
                fetchToFile(tmpFile)?.let { return it }
                val result = SchemaManager.saveImportedFile(context, tmpFile.inputStream(), fileName)
                Log.i(
                    "SchemaManager",
                    "Imported from url $url -> ${if (result.directInstall) "rime/" else "market/"} ($fileName)",
                )
                result
            } finally {
                tmpFile.delete()
            }
        } catch (e: Exception) {
            Log.e("SchemaManager", "Failed to import from URL: $url", e)
            ImportResult(false)
        }
    }

    /** Returns a failure result, or null when the download succeeded and matched the expected hash. */
    private fun fetchToFile(tmpFile: File): ImportResult? {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        // use closes the response however downloadBody returns, including early failure returns
        // and exceptions.
        response.use {
            return downloadBody(it, tmpFile)
        }
    }

    private fun downloadBody(response: Response, tmpFile: File): ImportResult? {
        if (!response.isSuccessful) {
            Log.e("SchemaManager", "Download failed: ${response.code} $url")
            return ImportResult(false)
        }
        val body = response.body ?: return ImportResult(false)
        // OkHttp reports -1 when the length is unknown, so the check below sends no progress at
        // all in that case.
        val contentLength = body.contentLength()
        val digest = MessageDigest.getInstance("SHA-256")
        var downloaded = 0L

        body.byteStream().use { input ->
            FileOutputStream(tmpFile).use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytes = input.read(buffer)
                while (bytes >= 0) {
                    out.write(buffer, 0, bytes)
                    digest.update(buffer, 0, bytes)
                    downloaded += bytes
                    // For a 1000-byte body read as 512 and then 488 bytes, onProgress receives
                    // (512, 1000) and then (1000, 1000).
                    if (contentLength > 0L) {
                        onProgress(downloaded, contentLength)
                    }
                    bytes = input.read(buffer)
                }
            }
        }

        if (!expectedSha256.isNullOrBlank()) {
            // Each byte becomes two lowercase hex digits, which gives a 64-character string for
            // SHA-256.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The comparison trims the expected value and ignores case, so an uppercase or
            // space-padded hash still matches.
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                Log.e("SchemaManager", "sha256 mismatch for $url")
                return ImportResult(false)
            }
        }
        // Null tells run that the download succeeded and, when a hash was given, that it matched.
        return null
    }
}
