package com.melrorio.xime.ui.keyboard

/** The 26 letter keys in the case shift gives them. */
class LetterKeys(private val shiftActive: Boolean) {
    /** What the letter key [key] shows and types; null for a key that is no letter. */
    fun textFor(key: String): String? =
        key.takeIf { it.length == 1 && it[0] in 'a'..'z' }?.let { if (shiftActive) it.uppercase() else it }
}
