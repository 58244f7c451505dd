package com.melrorio.xime.speech

import java.io.File

/**
 * The offline recognizer that the local backend drives. It ships apart from the app's code and is found with
 * java.util.ServiceLoader. [load] reads the downloaded model folder; per utterance, [accept] takes 16 kHz mono
 * 16-bit PCM, [partial] gives the text so far, [finish] the final text, and [reset] starts over.
 */
interface LocalAsrEngine {
    val name: String
    fun load(modelDir: File): Boolean
    fun accept(pcm: ByteArray)
    fun partial(): String
    fun finish(): String
    fun reset()
    fun release()
}
