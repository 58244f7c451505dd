/*
 * Builds the row shown above the keys while nothing is composed, and the page that edits it.
 * KeyboardToolbar maps the stored list of builtin button ids, then the plugin items in UI state,
 * to tap actions, with the customize button pinned at the end as an icon. ToolbarCustomize toggles
 * ids in that stored list and writes it back on every tap. The toolbar re-reads the list only when
 * the page changes, so leaving the customize overlay is what brings the new set into the row.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.ToolbarAction
import com.melrorio.xime.keyboard.ToolbarButtonItem
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.settings.SettingsPreferences

/**
 * The row above the keys while nothing is composed: the keyboard's own buttons the user keeps, the
 * plugins' buttons, and at the end the one that customizes them.
 */
@Composable
internal fun KeyboardToolbar(service: XimeInputMethodService, palette: KeyboardPalette) {
    val context = LocalContext.current
    val page by service.keyboardViewModel.page.collectAsState()
    val ui by service.uiState.collectAsState()
    // Remembered per page. Stored ids with no matching Builtin entry are dropped, and the order
    // follows the stored list.
    val own = remember(page) {
        SettingsPreferences.getToolbarButtons(context).mapNotNull { id -> ToolbarButtonItem.Builtin.entries.find { it.id == id } }
    }
    // A builtin with a route opens that overlay; one without a route hides the keyboard through
    // requestHideSelf(0).
    val open = { item: ToolbarButtonItem.Builtin -> ToolbarAction(item) { item.route?.let(service.keyboardViewModel::openOverlay) ?: service.requestHideSelf(0) } }
    // Plugin taps go through the callbacks KeyboardScreen stored on the service; while that field
    // is null, a tap does nothing.
    val actions = own.map(open) + ui.toolbarPlugins.map { item -> ToolbarAction(item) { service.keyboardCallbacks?.onToolbarPlugin?.invoke(item) } }
    // The customize action is made by the same mapping, so its tap opens its own route.
    val customize = open(ToolbarButtonItem.Builtin.CUSTOMIZE)
    // The button row takes the weighted, horizontally scrolling space, so the customize icon stays
    // visible however many buttons there are.
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            for (action in actions) {
                Text(
                    action.item.label, color = palette.keyTextColor, fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = action.onClick).padding(horizontal = 10.dp, vertical = 10.dp),
                )
            }
        }
        Icon(
            Icons.Filled.Tune, contentDescription = customize.item.label, tint = palette.keyTextColor,
            modifier = Modifier.clickable(onClick = customize.onClick).padding(10.dp),
        )
    }
}

/** The toolbar customize overlay: a tap shows or hides one of the keyboard's own toolbar buttons. */
@Composable
internal fun ToolbarCustomize(service: XimeInputMethodService, palette: KeyboardPalette) {
    val context = LocalContext.current
    // Read once when composed; after that, this state and not the stored list drives the check
    // marks.
    var shown by remember { mutableStateOf(SettingsPreferences.getToolbarButtons(context)) }
    Column(Modifier.fillMaxWidth().height(44.dp + PAGE_HEIGHT)) {
        // The header row gives the same 44 dp as the toolbar row, followed by the page height.
        Row(Modifier.height(44.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(R.string.action_back), color = palette.keyTextColor, fontSize = 15.sp,
                modifier = Modifier.clickable { service.keyboardViewModel.back() }.padding(horizontal = 12.dp, vertical = 10.dp),
            )
            Text(tr(R.string.s_dingzhigongjulan), color = palette.keyTextColor.copy(alpha = 0.6f), fontSize = 15.sp)
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // CUSTOMIZE is left out of the list, so it cannot be hidden from the toolbar.
            for (item in ToolbarButtonItem.Builtin.entries - ToolbarButtonItem.Builtin.CUSTOMIZE) {
                val on = item.id in shown
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Each tap toggles the id and saves the whole list at once; there is no
                        // separate confirm step.
                        shown = if (on) shown - item.id else shown + item.id
                        SettingsPreferences.setToolbarButtons(context, shown)
                    }.padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    // An empty text still takes 24 dp, so the labels line up whether or not a row
                    // is checked.
                    Text(if (on) "✓" else "", Modifier.width(24.dp), color = palette.keyTextColor, fontSize = 15.sp)
                    Text(item.label, color = palette.keyTextColor, fontSize = 15.sp)
                }
            }
        }
    }
}
