package com.melrorio.xime.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import com.melrorio.xime.rime.RimeEngine
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * Word sync on Rime's own user-dictionary sync: each installation keeps its snapshots (<dict>.userdb.txt) in
 * rime/sync/<installation id>/, and Rime merges all of them into the user dictionaries by their timestamps, so
 * new words of either side survive. Through the backup plugin each device keeps one package of its snapshots.
 */
object SyncManager {
    private const val PREFIX = "rime-sync-"
    private const val SNAPSHOT = ".userdb.txt"

    data class SnapshotImportResult(val snapshotFiles: Int, val merged: Boolean, val importedEntries: Int)

    fun isRemoteSyncEntry(name: String) = name.startsWith(PREFIX)

    suspend fun listRemoteSnapshots(plugin: BackupPlugin): List<RemoteBackupEntry> =
        plugin.list().orEmpty().filter { isRemoteSyncEntry(it.name) }

    private fun syncDir(ctx: Context) = File(SchemaManager.getRimeDir(ctx), "sync")

    /** This installation's id, which Rime writes to installation.yaml when it first deploys. */
    private fun installationId(ctx: Context) = File(SchemaManager.getRimeDir(ctx), "installation.yaml").takeIf { it.exists() }
        ?.readLines()?.firstNotNullOfOrNull { Regex("""^installation_id:\s*"?([^"\s]+)""").find(it)?.groupValues?.get(1) }

    private fun ownSnapshots(ctx: Context) =
        installationId(ctx)?.let { File(syncDir(ctx), it).listFiles { f -> f.name.endsWith(SNAPSHOT) } }.orEmpty().toList()

    /** Merges every snapshot in the keyboard's engine and writes this device's; false while no engine runs. */
    fun syncLocal(ctx: Context): Boolean = (RimeEngine.active?.syncUserData() == true)
        .also { if (it) SettingsPreferences.setLastRimeSyncAt(ctx, System.currentTimeMillis()) }

    /** As [syncLocal], but with no engine the merge waits for its next start. */
    fun mergeOrMark(ctx: Context): Boolean {
        if (syncLocal(ctx)) return true
        File(SchemaManager.getRimeDir(ctx), RimeEngine.SYNC_PENDING).apply { parentFile?.mkdirs() }.createNewFile()
        return false
    }

    /**
     * Unpacks the other devices' snapshot packages from [plugin], merges, then uploads this device's package.
     * Gives the number of devices merged; with no plugin only the local merge runs.
     */
    suspend fun syncWords(ctx: Context, plugin: BackupPlugin?): Int {
        checkNotNull(RimeEngine.active) { tr(R.string.s_shurufayinqingshangweichushihu_e6f01) }
        val own = "$PREFIX${installationId(ctx)}.zip"
        val others = plugin?.let { (it.list() ?: error(tr(R.string.s_huoquyuanduanliebiaoshibai))).filter { e -> isRemoteSyncEntry(e.name) && e.name != own } }.orEmpty()
        for (e in others) {
            val dir = File(syncDir(ctx), e.name.removePrefix(PREFIX).removeSuffix(".zip"))
            require(dir.canonicalFile.parentFile == syncDir(ctx).canonicalFile) { tr(R.string.s_lujingchuanyue, e.name) }
            unzipSnapshots((plugin!!.download(e.name) ?: error(tr(R.string.s_huoquyuanduanliebiaoshibai))).inputStream(), dir)
        }
        check(syncLocal(ctx)) { tr(R.string.s_tongbuweiwancheng_xiangjianyin_4b4f4) }
        if (plugin != null) {
            val mine = ownSnapshots(ctx).ifEmpty { error(tr(R.string.s_bendikuaizhaoweikong)) }
            val r = plugin.upload(own, zipOf(mine))
            check(r.ok) { r.message ?: tr(R.string.s_shangchuankuaizhaoshibai) }
        }
        return others.size
    }

    /** Copies the snapshots of a zip into [dir] by their bare names; how many. */
    private fun unzipSnapshots(input: InputStream, dir: File): Int = ZipArchiveInputStream(input).use { zip ->
        generateSequence { zip.nextEntry }.count { e ->
            val name = File(e.name).name
            name.endsWith(SNAPSHOT).also { if (it) File(dir.apply { mkdirs() }, name).outputStream().use { zip.copyTo(it) } }
        }
    }

    private fun zipOf(files: List<File>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipArchiveOutputStream(bytes).use { zip ->
            files.forEach { zip.putArchiveEntry(ZipArchiveEntry(it, it.name)); zip.write(it.readBytes()); zip.closeArchiveEntry() }
        }
    }.toByteArray()

    /** Snapshots (<dict>.userdb.txt, or zips of them) from other devices or Rime front ends, merged like synced ones. */
    suspend fun importSnapshots(ctx: Context, uris: List<Uri>): Result<SnapshotImportResult> = runCatching {
        require(uris.isNotEmpty()) { tr(R.string.s_weixuanzewenjian) }
        val dir = File(syncDir(ctx), "import-${System.currentTimeMillis()}")
        val files = uris.sumOf { uri ->
            val name = displayName(ctx, uri) ?: error(tr(R.string.s_wufashibiewenjianming))
            val input = ctx.contentResolver.openInputStream(uri) ?: error(tr(R.string.s_wufaduqusuoxuanwenjian))
            input.use {
                when {
                    name.endsWith(SNAPSHOT) -> 1.also { _ -> File(dir.apply { mkdirs() }, File(name).name).outputStream().use { out -> it.copyTo(out) } }
                    name.endsWith(".zip") -> unzipSnapshots(it, dir)
                    else -> error(tr(R.string.s_bushikeshibiedecikukuaizhao_yi_b09c3, name))
                }
            }
        }
        require(files > 0) { tr(R.string.s_suoxuanwenjianzhongmeiyoukedao_82e20) }
        val entries = dir.listFiles().orEmpty().sumOf { f -> f.readLines().count { it.isNotBlank() && !it.startsWith("#") } }
        SnapshotImportResult(files, mergeOrMark(ctx), entries)
    }

    private fun displayName(ctx: Context, uri: Uri): String? = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment

    /** This device's snapshots as one zip in Downloads, for other Rime front ends; gives the file's name. */
    suspend fun exportToDownloads(ctx: Context): Result<String> = runCatching {
        syncLocal(ctx)
        val mine = ownSnapshots(ctx).ifEmpty { error(tr(R.string.s_sync_muluweikong_qingxianzhixi_4ba71)) }
        val file = File(ctx.cacheDir, "$PREFIX${System.currentTimeMillis()}.zip").apply { writeBytes(zipOf(mine)) }
        RimeExportManager.saveToDownloads(ctx, file)
        file.delete()
        file.name
    }
}
