package com.melrorio.xime.settings

enum class RowAlign(val value: String) {
    UNIFORM("uniform"),
    STRETCH("stretch");

    companion object {
        fun fromValue(value: String): RowAlign? {
            // Case and surrounding spaces are ignored, so " Stretch " gives STRETCH; unknown
            // values give null.
            return entries.firstOrNull { it.value.equals(value.trim(), ignoreCase = true) }
        }
    }
}
