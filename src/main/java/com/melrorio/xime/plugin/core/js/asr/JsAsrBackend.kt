package com.melrorio.xime.plugin.core.js.asr

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.api.AsrPluginBackend
import com.melrorio.xime.plugin.core.js.JsScriptRuntime
import com.melrorio.xime.speech.AsrSupport
import com.melrorio.xime.speech.CallbackAsrBackend
import com.melrorio.xime.speech.RecognitionState
import kotlinx.coroutines.runBlocking

/**
 * A speech plugin's backend. The script's `asr` object gets `initialize()` (false refuses), `start({sampleRate})`,
 * `processAudio({index})` with the 16-bit PCM chunk at `xime.bytes.pendingArg(index)` (answering partial text or
 * nothing), `stop()` answering the final text (it may be a promise), `cancel()` and `release()`.
 */
class JsAsrBackend(private val runtime: JsScriptRuntime) : CallbackAsrBackend(), AsrPluginBackend {
    override val name: String get() = runtime.pluginId
    override val isAvailable: Boolean get() = runtime.loaded

    override fun initialize(): Boolean =
        runtime.call("asr.initialize") != false || fail(tr(R.string.s_wufachushihuayuyinyinqing_qing_18041))

    override fun start(): Boolean {
        if (runtime.call("asr.start", mapOf("sampleRate" to AsrSupport.SAMPLE_RATE)) == false) return fail(tr(R.string.s_qidongyinqingshibai))
        onStateChange(RecognitionState.LISTENING)
        return true
    }

    override fun processAudioChunk(buffer: ByteArray) {
        val partial = synchronized(runtime.pendingBinaryArgs) {
            runtime.pendingBinaryArgs.clear()
            runtime.pendingBinaryArgs += buffer
            runtime.call("asr.processAudio", mapOf("index" to 0)).also { runtime.pendingBinaryArgs.clear() }
        }
        (partial as? String)?.let { onPartialResult?.invoke(it) }
    }

    override fun stop() = finish { runBlocking { runtime.callAsync("asr.stop") }?.toString() }

    override fun cancel() {
        runtime.call("asr.cancel")
        onStateChange(RecognitionState.IDLE)
    }

    override fun release() {
        runtime.call("asr.release")
    }
}
