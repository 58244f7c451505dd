/*
 * Checks KeyboardViewModel's page stack. An overlay records the overlays under it and the page it
 * was opened over. Each back pops one level: first the overlays, then the panel, down to the main
 * page.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.keyboard.PanelType
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyboardViewModelTest {
    @Test
    fun overlaysStackOverPanelsAndBackUnwindsToTheMainPage() {
        val vm = KeyboardViewModel()
        vm.switchMain(MainType.STROKE)
        vm.openPanel(PanelType.NUMBER)
        vm.openOverlay(OverlayRoute.Menu)
        vm.openOverlay(OverlayRoute.SchemaList)
        // Expected: the top overlay is SchemaList, the stack holds Menu, and the base is the
        // panel, which keeps STROKE as its main type.
        assertEquals(KeyboardPage.Overlay(OverlayRoute.SchemaList, listOf(OverlayRoute.Menu), KeyboardPage.Panel(PanelType.NUMBER, MainType.STROKE)), vm.page.value)
        vm.back()
        // Two backs go SchemaList, then Menu, then the panel underneath.
        vm.back()
        assertEquals(KeyboardPage.Panel(PanelType.NUMBER, MainType.STROKE), vm.page.value)
        vm.back()
        // A third back leaves the panel for the main page of the same type.
        assertEquals(KeyboardPage.Main(MainType.STROKE), vm.page.value)
    }
}
