package com.melrorio.xime.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.melrorio.xime.R
import com.melrorio.xime.clipboard.ClipboardManager
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.BackupResult
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full backups: one zip of what the app keeps: its settings (and each plugin's), the rime folder (configs,
 * installed schemas and the user-word snapshots under sync/, without build/ and the *.userdb databases), the
 * plugins, the clipboard rows and their images. The same package goes to Downloads and to the backup plugin.
 */
object BackupManager {
    const val META = "backup.json"
    private const val SETTINGS = "settings.json"
    private const val CLIPBOARD = "clipboard.json"
    private const val FILES = "files/"
    private val DIRS = listOf("rime", "plugins", "clipboard_images")

    fun archiveName() = "backup-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.zip"

    private fun prefsNames(ctx: Context) = listOf(SettingsPreferences.PREFS_NAME, "floating_pet", "xime_english_words") +
        File(ctx.filesDir, "plugins").list().orEmpty().map { "plugin_config_$it" }

    /** Rime's compiled files, its word databases (their snapshots go instead) and this installation's id stay out. */
    private fun skipped(path: String) = path.startsWith("rime/build/") || path == "rime/installation.yaml" ||
        path.split('/').dropLast(1).any { it.endsWith(".userdb") }

    /** Writes the backup package to [out]; false when the word snapshots in it are old (no engine ran to refresh them). */
    suspend fun writeArchive(ctx: Context, out: File): Boolean {
        val fresh = SyncManager.syncLocal(ctx)
        val clipboard = ClipboardManager.getInstance(ctx).allEntries()
        ZipArchiveOutputStream(out).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                zip.putArchiveEntry(ZipArchiveEntry(name))
                zip.write(bytes)
                zip.closeArchiveEntry()
            }
            put(META, """{"version":1,"createdAt":${System.currentTimeMillis()}}""".toByteArray())
            put(SETTINGS, JsonObject(prefsNames(ctx).associateWith { prefsToJson(ctx.getSharedPreferences(it, Context.MODE_PRIVATE)) }).toString().toByteArray())
            put(CLIPBOARD, Json.encodeToString(clipboard).toByteArray())
            for (dir in DIRS) File(ctx.filesDir, dir).walk().filter { it.isFile }.forEach { f ->
                val path = f.relativeTo(ctx.filesDir).invariantSeparatorsPath
                if (!skipped(path)) put(FILES + path, f.readBytes())
            }
        }
        return fresh
    }

    /** Each value as [type, text], so it comes back with its type. */
    private fun prefsToJson(p: SharedPreferences) = JsonObject(p.all.mapNotNull { (k, v) ->
        val type = when (v) { is Boolean -> "b"; is Int -> "i"; is Long -> "l"; is Float -> "f"; is String -> "s"; is Set<*> -> "S"; else -> return@mapNotNull null }
        k to JsonArray(listOf(JsonPrimitive(type), if (v is Set<*>) JsonArray(v.map { JsonPrimitive("$it") }) else JsonPrimitive("$v")))
    }.toMap())

    private fun restorePrefs(p: SharedPreferences, values: JsonObject) {
        val e = p.edit().clear()
        for ((k, a) in values) {
            val (type, v) = a.jsonArray
            val s = (v as? JsonPrimitive)?.content.orEmpty()
            when (type.jsonPrimitive.content) {
                "b" -> e.putBoolean(k, s.toBoolean())
                "i" -> e.putInt(k, s.toInt())
                "l" -> e.putLong(k, s.toLong())
                "f" -> e.putFloat(k, s.toFloat())
                "s" -> e.putString(k, s)
                "S" -> e.putStringSet(k, v.jsonArray.map { it.jsonPrimitive.content }.toSet())
            }
        }
        e.commit()
    }

    /**
     * Puts a backup package back: same-named files are overwritten, each kept settings file replaced, clipboard
     * rows added back; the user-word snapshots merge now, or when the keyboard's engine next starts.
     */
    suspend fun restoreArchive(ctx: Context, file: File) = ZipFile.builder().setFile(file).get().use { zip ->
        val entries = zip.entries.toList().filter { !it.isDirectory }
        require(entries.any { it.name == META }) { tr(R.string.s_zhebushiwanzhengfanganbao_ques_352a8, META) }
        entries.firstOrNull { e -> e.name.startsWith("/") || e.name.split('/', '\\').any { it == ".." } }
            ?.let { throw IllegalArgumentException(tr(R.string.s_beifenbaobaohanfeifalujing, it.name)) }
        fun read(e: ZipArchiveEntry) = zip.getInputStream(e).use { it.readBytes() }
        for (e in entries) when {
            e.name == SETTINGS -> Json.parseToJsonElement(read(e).decodeToString()).jsonObject
                .forEach { (name, values) -> restorePrefs(ctx.getSharedPreferences(name, Context.MODE_PRIVATE), values.jsonObject) }
            e.name == CLIPBOARD -> ClipboardManager.getInstance(ctx).restoreEntries(Json.decodeFromString(read(e).decodeToString()))
            e.name.startsWith(FILES) -> File(ctx.filesDir, e.name.removePrefix(FILES)).apply { parentFile?.mkdirs() }.writeBytes(read(e))
        }
        SyncManager.mergeOrMark(ctx)
    }

    private suspend fun restoreFrom(ctx: Context, input: InputStream) {
        val tmp = File(ctx.cacheDir, "restore.zip")
        input.use { i -> tmp.outputStream().use { i.copyTo(it) } }
        try {
            restoreArchive(ctx, tmp)
        } finally {
            tmp.delete()
        }
    }

    suspend fun importLocal(ctx: Context, uri: Uri): Result<Unit> = runCatching {
        restoreFrom(ctx, ctx.contentResolver.openInputStream(uri) ?: error(tr(R.string.s_wufaduqusuoxuanwenjian)))
    }

    suspend fun listRemote(plugin: BackupPlugin): List<RemoteBackupEntry>? = plugin.list()

    /** Packs a backup and hands it to [plugin] under a new dated name; notes when the word snapshots are old. */
    suspend fun backupToCloud(ctx: Context, plugin: BackupPlugin): BackupResult {
        val file = File(ctx.cacheDir, archiveName())
        val fresh = writeArchive(ctx, file)
        val result = try {
            plugin.upload(file.name, file.readBytes())
        } finally {
            file.delete()
        }
        if (!result.ok) return result
        SettingsPreferences.setLastBackupAt(ctx, System.currentTimeMillis())
        return if (fresh) result else result.copy(message = result.message.orEmpty() + tr(R.string.s_zizaocikuaizhaoweishuaxin_xuxi_b6784))
    }

    suspend fun restoreRemote(ctx: Context, plugin: BackupPlugin, name: String): Result<Unit> = runCatching {
        restoreFrom(ctx, (plugin.download(name) ?: error(tr(R.string.s_xiazaibeifenbaoshibai))).inputStream())
    }
}
