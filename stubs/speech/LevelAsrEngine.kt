// STAND-IN, not a speech recognizer: the offline recognizer (a native engine with a downloaded model) can't be had
// here. This one hears no words: it measures the loudness of each 20 ms of the 16-bit PCM it is given and
// "transcribes" it as a description of the speech it heard (how long, in how many stretches, how loud); silence
// gives no text. The app finds it through java.util.ServiceLoader (src/test/resources/META-INF/services). Its
// "model" is voiced_db.txt in the model folder: the loudness above which a frame counts as speech (the market
// stand-in serves it as the model "asr"). SpeechServerStandIn describes the same levels for the sample plugin.
package com.melrorio.xime.stubs.speech

import com.melrorio.xime.speech.LocalAsrEngine
import java.io.File
import kotlin.math.log10
import kotlin.math.roundToInt

class LevelAsrEngine : LocalAsrEngine {
    override val name = "音量转写"
    private val levels = mutableListOf<Double>()
    private var sum = 0.0
    private var count = 0
    private var voicedDb = 0.0

    override fun load(modelDir: File): Boolean {
        voicedDb = File(modelDir, "voiced_db.txt").takeIf { it.isFile }?.readText()?.trim()?.toDoubleOrNull() ?: return false
        return true
    }

    override fun accept(pcm: ByteArray) {
        for (i in 0 until pcm.size - 1 step 2) {
            val s = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            sum += s.toDouble() * s
            if (++count == FRAME) {
                levels += (10 * log10(sum / FRAME / 32768 / 32768)).coerceAtLeast(-100.0)
                sum = 0.0
                count = 0
            }
        }
    }

    override fun partial() = describe(levels, voicedDb)

    override fun finish() = describe(levels, voicedDb).also { reset() }

    override fun reset() {
        levels.clear()
        sum = 0.0
        count = 0
    }

    override fun release() = reset()

    companion object {
        const val FRAME = 320

        /** Frames louder than [voicedDb] (dBFS) count as speech. */
        fun describe(levels: List<Double>, voicedDb: Double = -40.0): String {
            val voiced = levels.map { it > voicedDb }
            if (voiced.none { it }) return ""
            val stretches = voiced.indices.count { voiced[it] && (it == 0 || !voiced[it - 1]) }
            return "〔语音%.1f秒 %d段 峰值%ddB〕".format(voiced.count { it } * 0.02, stretches, levels.max().roundToInt())
        }
    }
}
