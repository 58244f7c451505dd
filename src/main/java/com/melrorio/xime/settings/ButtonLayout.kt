/*
 * Maps stored string values to button layout options.
 */
package com.melrorio.xime.settings

enum class ButtonLayout(val value: String) {
    STANDARD("standard"),
    COMPACT("compact");

    companion object {
        fun fromValue(value: String): ButtonLayout {
            // Unknown or mismatched values fall back to STANDARD.
            return entries.find { it.value == value } ?: STANDARD
        }
    }
}
