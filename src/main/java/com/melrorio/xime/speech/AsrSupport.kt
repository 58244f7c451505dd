package com.melrorio.xime.speech

import android.content.Context
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.plugin.core.api.AsrPlugin
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.settings.SettingsPreferences
import java.util.ServiceLoader

/** Picks the voice backend, and keeps the local recognizer with its model loaded between utterances. */
object AsrSupport {
    /** The offline speech model's folder in ModelStorage. */
    const val LOCAL_MODEL_ID = "asr"
    const val SAMPLE_RATE = 16000
    private var engine: LocalAsrEngine? = null

    /** The chosen speech plugin's backend while the local engine is not chosen and that plugin runs; else the local one. */
    fun create(ctx: Context): AsrBackend {
        val plugin = if (SettingsPreferences.isSttUseLocal(ctx)) null
        else SettingsPreferences.getSttOnlinePluginId(ctx)?.let { PluginManager.getPluginInstance(it) } as? AsrPlugin
        return plugin?.createBackend(ctx) ?: LocalAsrBackend(ctx)
    }

    fun getLocalName(ctx: Context): String = tr(R.string.s_lixian, (engine ?: findEngine())?.name ?: tr(R.string.s_bendilixianshibie))

    fun hasLocalModel(ctx: Context): Boolean = !ModelStorage.getModelDir(ctx, LOCAL_MODEL_ID).list().isNullOrEmpty()

    fun warmup(ctx: Context) {
        loadEngine(ctx)
    }

    /** The loaded engine, loading it from the model folder first; null without an engine or a model that loads. */
    @Synchronized
    fun loadEngine(ctx: Context): LocalAsrEngine? = engine
        ?: findEngine()?.takeIf { hasLocalModel(ctx) && it.load(ModelStorage.getModelDir(ctx, LOCAL_MODEL_ID)) }?.also { engine = it }

    @Synchronized
    fun releaseModel() {
        engine?.release()
        engine = null
    }

    private fun findEngine() = ServiceLoader.load(LocalAsrEngine::class.java, LocalAsrEngine::class.java.classLoader).firstOrNull()
}
