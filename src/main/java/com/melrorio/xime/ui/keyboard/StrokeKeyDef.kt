/*
 * Holds a stroke key's main label, its swipe digit and its commit text.
 */
package com.melrorio.xime.ui.keyboard

internal data class StrokeKeyDef(val mainLabel: String, val swipeDigit: String, val commit: String)
