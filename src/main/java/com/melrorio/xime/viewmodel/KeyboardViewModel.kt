package com.melrorio.xime.viewmodel

import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.keyboard.PanelType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The keyboard's page: a main page, a panel over one, or a stack of overlays over either. */
class KeyboardViewModel {
    private val _page = MutableStateFlow<KeyboardPage>(KeyboardPage.Main(MainType.FULL))
    val page: StateFlow<KeyboardPage> = _page

    private val mainType: MainType
        get() = when (val p = _page.value) {
            is KeyboardPage.Main -> p.type
            is KeyboardPage.Panel -> p.returnTo
            is KeyboardPage.Overlay -> generateSequence(p.behind) { (it as? KeyboardPage.Overlay)?.behind }
                .firstNotNullOf { (it as? KeyboardPage.Main)?.type ?: (it as? KeyboardPage.Panel)?.returnTo }
        }

    fun switchMain(type: MainType) {
        _page.value = KeyboardPage.Main(type)
    }

    fun openPanel(type: PanelType) {
        _page.value = KeyboardPage.Panel(type, mainType)
    }

    /** Opens [route] over the current page; over another overlay, that one is kept to go back to. */
    fun openOverlay(route: OverlayRoute) {
        val p = _page.value
        _page.value = if (p is KeyboardPage.Overlay) {
            KeyboardPage.Overlay(route, p.backStack + p.route, p.behind)
        } else {
            KeyboardPage.Overlay(route, emptyList(), p)
        }
    }

    /** One step back: the previous overlay, the page behind the overlays, or from a panel its main page. */
    fun back() {
        _page.value = when (val p = _page.value) {
            is KeyboardPage.Overlay -> if (p.isLeaf) p.behind else KeyboardPage.Overlay(p.backStack.last(), p.backStack.dropLast(1), p.behind)
            is KeyboardPage.Panel -> KeyboardPage.Main(p.returnTo)
            is KeyboardPage.Main -> p
        }
    }
}
