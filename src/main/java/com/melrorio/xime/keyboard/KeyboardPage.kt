/*
 * Describes the page on screen: a main keyboard, a panel that keeps the main type to return to, or
 * an overlay shown over another page.
 */
package com.melrorio.xime.keyboard

sealed interface KeyboardPage {
    data class Main(val type: MainType) : KeyboardPage

    data class Panel(
        val type: PanelType,
        val returnTo: MainType,
    ) : KeyboardPage

    data class Overlay(
        val route: OverlayRoute,
        val backStack: List<OverlayRoute>,
        val behind: KeyboardPage,
    ) : KeyboardPage {
        /**
         * A leaf overlay has no earlier routes left in its back stack.
         */
        val isLeaf: Boolean get() = backStack.isEmpty()
    }
}

const val HANDWRITING_SCHEMA_ID = "handwriting"
