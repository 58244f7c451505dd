package com.melrorio.xime.model

import android.content.Context
import java.io.File

/** Where downloaded models live: one folder per model under the app's files dir. */
object ModelStorage {
    fun getModelDir(ctx: Context, modelId: String): File = File(ctx.filesDir, "models/$modelId")

    /** Older versions kept a model's files in files/<modelId>: moves them into [getModelDir]. */
    fun migrateLegacyForModel(ctx: Context, modelId: String) {
        val legacy = File(ctx.filesDir, modelId)
        if (!legacy.isDirectory) return
        val dir = getModelDir(ctx, modelId).apply { mkdirs() }
        legacy.listFiles()?.forEach { it.renameTo(File(dir, it.name)) }
        legacy.delete()
    }
}
