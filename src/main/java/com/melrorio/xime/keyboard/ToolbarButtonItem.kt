package com.melrorio.xime.keyboard

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

/** A button of the toolbar above the keys: one of the keyboard's own, or one a plugin adds. */
sealed interface ToolbarButtonItem {
    val id: String
    val label: String

    /** The keyboard's own buttons, each opening [route]; HIDE closes the keyboard instead. */
    enum class Builtin(val route: OverlayRoute?, private val labelRes: Int) : ToolbarButtonItem {
        CLIPBOARD(OverlayRoute.Clipboard(), R.string.s_jiantieban),
        EMOJI(OverlayRoute.Emoji, R.string.s_biaoqing),
        SYMBOL(OverlayRoute.Symbol, R.string.s_fuhao),
        EDIT(OverlayRoute.Edit, R.string.s_bianji),
        SCHEMA(OverlayRoute.SchemaList, R.string.s_fangan),
        MENU(OverlayRoute.Menu, R.string.s_gengduo),
        HIDE(null, R.string.s_shouqijianpan),
        CUSTOMIZE(OverlayRoute.ToolbarCustomize, R.string.s_dingzhigongjulan);

        override val id: String get() = name.lowercase()
        override val label: String get() = tr(labelRes)
    }

    data class Plugin(override val id: String, override val label: String) : ToolbarButtonItem
}
