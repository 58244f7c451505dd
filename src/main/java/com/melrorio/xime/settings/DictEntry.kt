/*
 * Pairs a word with its code and an optional weight.
 */
package com.melrorio.xime.settings

data class DictEntry(
    val word: String,
    val code: String,
    val weight: Int? = null
)
