/*
 * Imports a file chosen by Uri. It first looks up a display name, then opens file: URIs directly
 * from their path and all other URIs through the ContentResolver. It passes the stream to
 * SchemaManager.saveImportedFile. A missing name or a null stream gives ImportResult(false).
 */
package com.melrorio.xime.settings

import android.content.Context
import android.net.Uri
import com.melrorio.xime.settings.SchemaManager.ImportResult
import java.io.FileInputStream

internal class ImportSchemaFileTask(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun run(): ImportResult {
        val displayName = SchemaManager.getFileName(context, uri)
            ?: return ImportResult(false)
        val input = if (uri.scheme == "file") {
            FileInputStream(uri.path!!)
        } else {
            context.contentResolver.openInputStream(uri)
        }
        return if (input == null) {
            ImportResult(false)
        } else {
            SchemaManager.saveImportedFile(context, input, displayName)
        }
    }
}
