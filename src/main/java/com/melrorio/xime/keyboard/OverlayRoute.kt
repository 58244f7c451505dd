/*
 * Names each overlay a KeyboardPage.Overlay can show; only SplitWords and Clipboard carry data.
 */
package com.melrorio.xime.keyboard

sealed interface OverlayRoute {
    data object ToolPanel : OverlayRoute
    data class SplitWords(val text: String) : OverlayRoute
    data object Edit : OverlayRoute
    data object ToolbarCustomize : OverlayRoute
    data object SchemaList : OverlayRoute
    /**
     * The clipboard tab index defaults to 0 when none is given.
     */
    data class Clipboard(val tab: Int = 0) : OverlayRoute
    data object Emoji : OverlayRoute
    data object Menu : OverlayRoute
    data object Symbol : OverlayRoute
    /** 手写找字: a character found by writing it. */
    data object HandwritingLookup : OverlayRoute
}
