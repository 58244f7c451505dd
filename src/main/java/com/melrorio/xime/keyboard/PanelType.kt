/*
 * Names the two panel kinds a Panel page can show.
 */
package com.melrorio.xime.keyboard

enum class PanelType {
    NUMBER, COMMON_SYMBOL
}
