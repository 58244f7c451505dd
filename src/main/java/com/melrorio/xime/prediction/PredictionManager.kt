package com.melrorio.xime.prediction

import android.content.Context

/** Completions for English words: it learns the words that are typed and offers them for a prefix. */
class PredictionManager(context: Context) {
    private val prefs = context.getSharedPreferences("xime_english_words", Context.MODE_PRIVATE)
    private var suppressNext = false

    /** Counts a typed word, so that it is offered later, most used first. */
    fun learn(word: String) {
        if (word.length < 2) return
        prefs.edit().putInt(word.lowercase(), prefs.getInt(word.lowercase(), 0) + 1).apply()
    }

    fun getEnglishAssociations(prefix: String, limit: Int): List<String> {
        if (suppressNext) {
            suppressNext = false
            return emptyList()
        }
        val lower = prefix.lowercase()
        return prefs.all.entries.asSequence()
            .filter { it.key.startsWith(lower) && it.key != lower }
            .sortedByDescending { it.value as Int }
            .map { prefix + it.key.substring(prefix.length) }
            .take(limit).toList()
    }

    /** In single-association mode, a picked association is not followed by another round of them. */
    fun suppressNextPredictionOnce() {
        suppressNext = true
    }
}
