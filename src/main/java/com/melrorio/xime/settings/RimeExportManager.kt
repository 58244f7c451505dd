/*
 * Builds the full backup archive in the app cache through BackupManager. It then either copies the
 * archive into the public Downloads folder or exposes it through the app's FileProvider for
 * sharing. It returns the resulting Uri in an ExportResult.
 */
package com.melrorio.xime.settings

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import java.io.File

/** The full backup package as a file the user keeps: saved to Downloads, or offered to other apps. */
object RimeExportManager {
    suspend fun exportArchive(ctx: Context, toDownloads: Boolean = true): Result<ExportResult> = runCatching {
        val file = File(ctx.cacheDir, BackupManager.archiveName())
        BackupManager.writeArchive(ctx, file)
        // After copying to Downloads, the cache copy is deleted; for sharing it is kept, because
        // the content Uri points at it.
        val uri = if (toDownloads) saveToDownloads(ctx, file).also { file.delete() }
        else FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        // This is recorded only once the archive has been written and placed; an earlier exception
        // becomes a failed Result through runCatching.
        SettingsPreferences.setLastBackupAt(ctx, System.currentTimeMillis())
        ExportResult(uri, file.name, toDownloads)
    }

    /** Copies [file] into the public Downloads folder. */
    fun saveToDownloads(ctx: Context, file: File): Uri {
        // Before Android Q the file is written straight to the public Downloads path; from Q on it
        // goes through MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            return Uri.fromFile(file.copyTo(File(dir, file.name), overwrite = true))
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // When the insert or the open returns null, checkNotNull throws IllegalStateException with
        // the localized message.
        val uri = checkNotNull(ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) { tr(R.string.s_baocundaoxiazaimulushibai) }
        checkNotNull(ctx.contentResolver.openOutputStream(uri)) { tr(R.string.s_baocundaoxiazaimulushibai) }.use { out -> file.inputStream().use { it.copyTo(out) } }
        return uri
    }
}
