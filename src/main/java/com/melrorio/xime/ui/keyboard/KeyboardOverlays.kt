/*
 * Defines the pages that can replace the keyboard: the edit page, the menu and the schema list.
 * Each one wraps its content in OverlayPage, which adds a back row and a title above a body as
 * tall as a keyboard page. KeyRows turns labelled actions into rows of equal-width keys.
 * Navigation goes through the service's keyboard view model: back pops the current page and
 * openOverlay pushes a new one. Actions that leave for another screen or mode call back first, so
 * the overlay is gone when they act.
 */
package com.melrorio.xime.ui.keyboard

import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.HANDWRITING_SCHEMA_ID
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.keyboard.ToolbarButtonItem
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.settings.SettingsActivity

/** An overlay's page, as tall as the keyboard: the way back and the [title] over the [content]. */
@Composable
internal fun OverlayPage(service: XimeInputMethodService, palette: KeyboardPalette, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 44dp header is not stretched; only the body takes the keyboard's stretch factor, so the
    // body matches a stretched key page's height.
    Column(Modifier.fillMaxWidth().height(44.dp + PAGE_HEIGHT * LocalStretchFactor.current)) {
        Row(Modifier.height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back label is the only way out of an overlay that does not pop itself.
            Text(
                tr(R.string.action_back), color = palette.keyTextColor, fontSize = 15.sp,
                modifier = Modifier.clickable { service.keyboardViewModel.back() }.padding(horizontal = 12.dp, vertical = 10.dp),
            )
            // The title is drawn at 60% alpha, so it reads as secondary to the back label.
            Text(title, color = palette.keyTextColor.copy(alpha = 0.6f), fontSize = 15.sp)
        }
        content()
    }
}

/** Rows of keys, each a label and what it does. */
@Composable
private fun KeyRows(palette: KeyboardPalette, rows: List<List<Pair<String, () -> Unit>>>) {
    // Each key has weight 1, so a row divides its width equally: a row of two keys gets halves, a
    // row of four gets quarters.
    for (row in rows) Row(Modifier.fillMaxWidth()) {
        for ((label, onClick) in row) KeyButton(label, onClick, palette.specialKeyBackgroundColor, palette.specialKeyTextColor, Modifier.weight(1f))
    }
}

/** The edit page: caret and selection moves, select all, copy, cut and paste on the field. */
@Composable
internal fun EditOverlay(service: XimeInputMethodService, palette: KeyboardPalette) {
    // Lives only while the edit page is shown; leaving the page turns selection mode off.
    var selecting by remember { mutableStateOf(false) }
    // With selecting on, a move takes the selection's moving end along and its start stays.
    val move = { delta: Int ->
        val ic = service.currentInputConnection
        ic?.getExtractedText(ExtractedTextRequest(), 0)?.let { t ->
            val to = (t.startOffset + t.selectionEnd + delta).coerceIn(0, t.startOffset + t.text.length)
            // Offsets are relative to the extracted text's startOffset. Example: startOffset 100,
            // selectionEnd 5, delta −1 moves to 104, clamped to 0..100+length. Without selecting
            // the caret collapses there; with it, the anchor stays at startOffset+selectionStart.
            // With no connection or no extracted text, nothing happens.
            ic.setSelection(if (selecting) t.startOffset + t.selectionStart else to, to)
        }
        Unit
    }
    // Builds one lambda per context-menu id, so the editor itself performs select all, copy, cut
    // and paste.
    val action = { id: Int -> { service.currentInputConnection?.performContextMenuAction(id); Unit } }
    // The arrow keys send DPAD key events instead of setting the selection. Delete and enter go
    // through the router, like the ordinary keys.
    OverlayPage(service, palette, tr(R.string.s_bianji)) {
        KeyRows(
            palette,
            listOf(
                listOf(
                    tr(R.string.s_guangbiaozuoyi) to { move(-1) }, tr(R.string.s_guangbiaoyouyi) to { move(1) },
                    "↑" to { service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP) },
                    "↓" to { service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN) },
                ),
                listOf(
                    (if (selecting) "✓ " else "") + tr(R.string.s_xuanze) to { selecting = !selecting },
                    tr(R.string.s_quanxuan) to action(android.R.id.selectAll),
                ),
                listOf(
                    tr(R.string.s_fuzhi) to action(android.R.id.copy), tr(R.string.s_jianqie) to action(android.R.id.cut),
                    tr(R.string.s_zhantie) to action(android.R.id.paste),
                ),
                listOf(tr(R.string.s_tuige) to { service.router.handleKeyPress("delete") }, tr(R.string.s_huiche) to { service.router.handleKeyPress("enter") }),
            ),
        )
    }
}

/** The keyboard's menu: the settings app, the keyboard's resizing and its other pages. */
@Composable
internal fun MenuOverlay(service: XimeInputMethodService, palette: KeyboardPalette) {
    val pages = service.keyboardViewModel
    // Every built-in toolbar item except the menu itself becomes a key that opens its overlay;
    // items with a null route get no key.
    val routes = (ToolbarButtonItem.Builtin.entries - ToolbarButtonItem.Builtin.MENU)
        .mapNotNull { item -> item.route?.let { route -> item.label to { pages.openOverlay(route) } } }
    // Four fixed keys, then the route keys, then close, cut into rows of three. Example: four
    // route keys make nine in all, so three full rows; other counts leave a shorter last row with
    // wider keys.
    OverlayPage(service, palette, tr(R.string.s_xima_logo)) {
        KeyRows(
            palette,
            (
                listOf(
                    tr(R.string.s_shezhi) to { pages.back(); SettingsActivity.open(service) },
                    tr(R.string.s_jianpandiaojie) to { pages.back(); service.uiState.value = service.uiState.value.copy(showKeyboardResize = true) },
                    tr(R.string.s_shouxiezhaozi) to { pages.openOverlay(OverlayRoute.HandwritingLookup) },
                    tr(R.string.s_yuyinshuru) to { pages.back(); pages.switchMain(MainType.VOICE) },
                ) + routes + (tr(R.string.s_guanbicaidan) to pages::back)
            ).chunked(3),
        )
    }
}

/** Rime's schemas and handwriting: a tap switches to one, as the settings app's choice does at Rime's start. */
@Composable
internal fun SchemaListOverlay(service: XimeInputMethodService, palette: KeyboardPalette) {
    // Switching schemas goes through the service, not directly to this engine.
    val rime = service.rimeEngine
    // Handwriting is no Rime schema: the keyboard offers it beside them.
    val schemas = remember { rime.getAvailableSchemas() + HANDWRITING_SCHEMA_ID }
    // Read once, so the check mark stays put while the page is open.
    val current = remember { SettingsPreferences.getCurrentSchema(service) }
    OverlayPage(service, palette, tr(R.string.s_shurufangan)) {
        if (schemas.isEmpty()) Text(tr(R.string.s_meiyoukeyongdeshurufangan), Modifier.padding(12.dp), color = palette.keyTextColor)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            for (id in schemas) Row(
                Modifier.fillMaxWidth().clickable {
                    service.keyboardViewModel.back()
                    service.switchSchema(id)
                }.padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // An empty fixed-width cell on unchecked rows keeps every name aligned.
                Text(if (id == current) "✓" else "", Modifier.width(24.dp), color = palette.keyTextColor, fontSize = 15.sp)
                // Handwriting shows a translated name; Rime schemas show their raw id.
                Text(if (id == HANDWRITING_SCHEMA_ID) tr(R.string.s_shouxie) else id, color = palette.keyTextColor, fontSize = 15.sp)
            }
        }
    }
}
