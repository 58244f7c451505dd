/*
 * Checks two routing helpers on raw strings. switchRouteOverlay turns a name into an OverlayRoute,
 * or null when it doesn't know the name. dispatchCommandAction passes a command to the given
 * handler only when the command is supported.
 */
package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.keyboard.OverlayRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardGestureRoutingTest {
    @Test
    fun switchRouteOpensKnownOverlaysOnly() {
        assertEquals(OverlayRoute.Clipboard(0), switchRouteOverlay("clipboard"))
        assertEquals(OverlayRoute.Symbol, switchRouteOverlay("symbol"))
        assertNull(switchRouteOverlay("Emoji"))
    }

    @Test
    fun onlySupportedCommandsReachTheKeyHandler() {
        val pressed = mutableListOf<String>()
        dispatchCommandAction("shift_caps", pressed::add)
        // A name with a leading space is not passed on, so the handler only ever receives
        // shift_caps.
        dispatchCommandAction(" emoji", pressed::add)
        assertEquals(listOf("shift_caps"), pressed)
    }
}
