package com.melrorio.xime.model

import android.content.Context
import com.melrorio.xime.settings.DownloadOutcome
import com.melrorio.xime.settings.MarketClient
import com.melrorio.xime.settings.SchemaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Where downloaded models live: one folder per model under the app's files dir. */
object ModelStorage {
    private const val VERSION_FILE = ".version"

    fun getModelDir(ctx: Context, modelId: String): File = File(ctx.filesDir, "models/$modelId")

    /** Older versions kept a model's files in files/<modelId>: moves them into [getModelDir]. */
    fun migrateLegacyForModel(ctx: Context, modelId: String) {
        val legacy = File(ctx.filesDir, modelId)
        if (!legacy.isDirectory) return
        val dir = getModelDir(ctx, modelId).apply { mkdirs() }
        legacy.listFiles()?.forEach { it.renameTo(File(dir, it.name)) }
        legacy.delete()
    }

    /** The ids of the models that have a folder. */
    fun localModels(ctx: Context): List<String> =
        File(ctx.filesDir, "models").listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted().orEmpty()

    /** The version whose files were all downloaded last, or null. */
    fun installedVersion(ctx: Context, modelId: String): String? =
        File(getModelDir(ctx, modelId), VERSION_FILE).takeIf { it.isFile }?.readText()

    fun delete(ctx: Context, modelId: String): Boolean = getModelDir(ctx, modelId).deleteRecursively()

    /**
     * Downloads the files of [version] into the model's folder, each checked against its hash; files already
     * there with that hash are kept. The version is recorded once every file is in place.
     */
    suspend fun download(ctx: Context, modelId: String, version: ModelVersion, onProgress: (Float) -> Unit = {}): DownloadOutcome =
        withContext(Dispatchers.IO) {
            val dir = getModelDir(ctx, modelId).apply { mkdirs() }
            val downloaded = mutableListOf<String>()
            val failed = mutableListOf<String>()
            val unresolved = mutableListOf<String>()
            val present = mutableListOf<String>()
            version.files.forEachIndexed { i, file ->
                val target = File(dir, file.name)
                when {
                    file.sha256.isNotBlank() && SchemaManager.fileSha256(target) == file.sha256 -> present += file.name
                    file.url.isBlank() -> unresolved += file.name
                    else -> runCatching { MarketClient.download(file.url, target, file.sha256) { onProgress((i + it) / version.files.size) } }
                        .onSuccess { downloaded += file.name }.onFailure { failed += file.name }
                }
            }
            if (failed.isEmpty() && unresolved.isEmpty()) File(dir, VERSION_FILE).writeText(version.version)
            DownloadOutcome(downloaded, failed, unresolved, present)
        }
}
