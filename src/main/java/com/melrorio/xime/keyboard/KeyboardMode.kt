/*
 * Lists four keyboard modes, deprecated in favour of KeyboardLayoutState.
 */
package com.melrorio.xime.keyboard

@Deprecated("Use KeyboardLayoutState instead")
enum class KeyboardMode {
    FULL,
    NINEKEY,
    NUMBER,
    SYMBOL
}
