/*
 * Runs voice input through the offline recognizer that AsrSupport loads and shares. initialize
 * fetches it, start resets it and begins listening, each audio chunk is fed in with its partial
 * text reported, and stop reports the final text through finish. The volatile listening flag lets
 * chunks through only while listening. release drops this backend's reference and frees the shared
 * model unless the keep-loaded setting is on.
 */
package com.melrorio.xime.speech

import android.content.Context
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SettingsPreferences

/** Voice input on the device: the chunks go to the offline recognizer that AsrSupport keeps loaded. */
class LocalAsrBackend(private val context: Context) : CallbackAsrBackend() {
    /**
     * Null until initialize loads an engine; until then start fails and chunks are dropped.
     */
    private var engine: LocalAsrEngine? = null
    @Volatile
    private var listening = false

    override val name: String get() = AsrSupport.getLocalName(context)
    override val isAvailable: Boolean get() = AsrSupport.hasLocalModel(context)

    override fun initialize(): Boolean {
        if (!isAvailable) return fail(tr(R.string.s_lixianyuyinmoxingweixiazai_qin_5346e))
        engine = AsrSupport.loadEngine(context)
        return engine != null || fail(tr(R.string.s_wufachushihuayuyinyinqing_qing_18041))
    }

    override fun start(): Boolean {
        val e = engine ?: return fail(tr(R.string.s_qidongyinqingshibai))
        e.reset()
        listening = true
        onStateChange(RecognitionState.LISTENING)
        return true
    }

    override fun processAudioChunk(buffer: ByteArray) {
        val e = engine?.takeIf { listening } ?: return
        e.accept(buffer)
        onPartialResult?.invoke(e.partial())
    }

    override fun stop() {
        // A repeated stop, or a stop after cancel, returns here, so each utterance gives at most
        // one result.
        if (!listening) return
        listening = false
        finish { engine?.finish() }
    }

    override fun cancel() {
        listening = false
        engine?.reset()
        onStateChange(RecognitionState.IDLE)
    }

    /** Frees the model as well, unless the setting keeps the engine loaded. */
    override fun release() {
        listening = false
        engine = null
        if (!SettingsPreferences.isAsrKeepEngineLoaded(context)) AsrSupport.releaseModel()
    }
}
