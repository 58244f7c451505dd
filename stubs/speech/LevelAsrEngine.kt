// STAND-IN, not a speech recognizer: the offline recognizer (a native engine with a downloaded model) can't be had
// here. This one hears no words: it measures the loudness of each 20 ms of the 16-bit PCM it is given and
// "transcribes" it as a description of the speech it heard (how long, in how many stretches, how loud); silence
// gives no text. The app finds it through java.util.ServiceLoader (src/test/resources/META-INF/services); it
// loads from any model folder that exists. SpeechServerStandIn describes the same levels for the sample plugin.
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

    override fun load(modelDir: File) = modelDir.isDirectory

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

    override fun partial() = describe(levels)

    override fun finish() = describe(levels).also { reset() }

    override fun reset() {
        levels.clear()
        sum = 0.0
        count = 0
    }

    override fun release() = reset()

    companion object {
        const val FRAME = 320

        /** Frames louder than -40 dBFS count as speech. */
        fun describe(levels: List<Double>): String {
            val voiced = levels.map { it > -40 }
            if (voiced.none { it }) return ""
            val stretches = voiced.indices.count { voiced[it] && (it == 0 || !voiced[it - 1]) }
            return "〔语音%.1f秒 %d段 峰值%ddB〕".format(voiced.count { it } * 0.02, stretches, levels.max().roundToInt())
        }
    }
}
