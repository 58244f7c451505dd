/*
 * Names the four main keyboard kinds a Main page can show.
 */
package com.melrorio.xime.keyboard

enum class MainType {
    FULL, HANDWRITING, STROKE, VOICE
}
