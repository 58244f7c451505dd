/*
 * Shows the clipboard panel: a history tab and a quick-send tab, each drawn from a state flow on
 * the service, in one lazy list. Which list is shown depends on the route's tab index, not on
 * local state. Row actions go to the service's clipboard manager in coroutines. Adding or editing
 * a quick-send item replaces the list with a form whose text boxes are registered in holder
 * objects, so the keyboard's own typing lands in them. Saving writes through the manager and
 * closes the form.
 */
package com.melrorio.xime.ui.keyboard

import android.content.ClipData
import android.view.View
import android.widget.EditText
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.melrorio.xime.R
import com.melrorio.xime.clipboard.ClipboardItem
import com.melrorio.xime.clipboard.clipboardLongPressDrag
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.service.QuickSendFormCodeEditTextHolder
import com.melrorio.xime.service.QuickSendFormEditTextHolder
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.ui.theme.KeyBackground
import com.melrorio.xime.ui.theme.KeyTextColor
import kotlinx.coroutines.launch

/** The clipboard overlay: history (tap commits, long press pins or deletes, drag out) and quick send with its form. */
@Composable
fun ClipboardOverlay(service: XimeInputMethodService, route: OverlayRoute.Clipboard) {
    // The lists change only when these flows emit; the pin, delete and save calls below change
    // nothing locally.
    val history by service.clipboardItemsState.collectAsState()
    val quickSend by service.quickSendItemsState.collectAsState()
    // Null means the form adds a new item; an item means the form updates that item by its id.
    var editing by remember { mutableStateOf<ClipboardItem?>(null) }
    var formOpen by remember { mutableStateOf(false) }
    // Tied to this composition, so a pin or delete still running when the overlay leaves is
    // cancelled.
    val scope = rememberCoroutineScope()
    val manager = service.clipboardManager
    // The panel keeps a fixed 280dp height whether the list or the form is shown.
    Column(Modifier.fillMaxWidth().height(280.dp)) {
        Row {
            TextButton(onClick = { service.keyboardViewModel.back() }) { Text(tr(R.string.s_fanhui)) }
            TabRow(selectedTabIndex = route.tab) {
                // Index 0 is history and 1 is quick send. A tab tap pops the current route and
                // opens a new Clipboard route with that index, so the selected tab lives only in
                // the route.
                listOf(R.string.s_jiantieban, R.string.s_kuaijiefasong).forEachIndexed { i, label ->
                    Tab(selected = route.tab == i, onClick = {
                        service.keyboardViewModel.back()
                        service.keyboardViewModel.openOverlay(OverlayRoute.Clipboard(i))
                    }, text = { Text(tr(label)) })
                }
            }
        }
        // While the form is open it takes the list's place; the return below skips the tab's list
        // entirely.
        if (formOpen) {
            QuickSendForm(editing) { text, code ->
                val item = editing
                // Runs on the service's lifecycle scope, so the write is not cancelled if the
                // overlay leaves composition right after saving.
                service.lifecycleScope.launch {
                    if (item == null) manager.addQuickSend(text, code) else manager.updateQuickSend(item.id, text, code)
                }
                // Closes the form at once, without waiting for the write to finish.
                formOpen = false
            }
            return@Column
        }
        // Any tab other than 0 shows the quick-send list.
        val items = if (route.tab == 0) history else quickSend
        // Only the quick-send tab can add items; clearing editing makes the form add instead of
        // update.
        if (route.tab == 1) TextButton(onClick = { editing = null; formOpen = true }) { Text(tr(R.string.s_tianjia)) }
        if (items.isEmpty()) Text(tr(if (route.tab == 0) R.string.s_zanwushuju else R.string.s_zanwukuaijieduanyu), Modifier.padding(12.dp))
        LazyColumn {
            // Keyed by id, so each row's remembered menu state stays with its item when the list
            // reorders.
            items(items, key = { it.id }) { item ->
                ClipboardRow(item, route.tab == 0, onCommit = { service.commitText(item.text) }, onPin = {
                    scope.launch { manager.setPinned(item.id, !item.isPinned) }
                }, onDelete = {
                    scope.launch { if (route.tab == 0) manager.delete(item.id) else manager.deleteQuickSend(item.id) }
                }, onEdit = { editing = item; formOpen = true }, onSplit = { service.keyboardViewModel.openOverlay(OverlayRoute.SplitWords(item.text)) })
            }
        }
    }
}

/**
 * One entry. A tap commits its text, a long press opens the action menu, and a drag starts a
 * global drag-and-drop carrying the text as plain ClipData, so other apps can take the drop.
 */
@Composable
private fun ClipboardRow(
    item: ClipboardItem, isHistory: Boolean,
    onCommit: () -> Unit, onPin: () -> Unit, onDelete: () -> Unit, onEdit: () -> Unit, onSplit: () -> Unit,
) {
    // Each row keeps its own menu state.
    var menu by remember { mutableStateOf(false) }
    val view = LocalView.current
    Box(
        Modifier.fillMaxWidth().padding(4.dp).background(KeyBackground)
            .clipboardLongPressDrag(item.id, enabled = true, onLongPress = { menu = true }, onStartDrag = {
                view.startDragAndDrop(ClipData.newPlainText("clipboard", item.text), View.DragShadowBuilder(view), null, View.DRAG_FLAG_GLOBAL)
            })
            .clickable(onClick = onCommit).padding(10.dp),
    ) {
        // Items with an image path show a bracketed placeholder instead of their text.
        val label = if (item.imagePath != null) "[${tr(R.string.s_tupian_2)}]" else item.text
        // Example: a pinned item with text "hi" and code "h" reads "📌 hi  (h)"; an empty code adds
        // nothing.
        Text((if (item.isPinned) "📌 " else "") + label + (if (item.code.isNotEmpty()) "  (${item.code})" else ""), color = KeyTextColor, maxLines = 2)
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // History rows offer pinning; quick-send rows offer editing in its place.
            if (isHistory) DropdownMenuItem(text = { Text(tr(R.string.s_zhiding)) }, onClick = { menu = false; onPin() })
            else DropdownMenuItem(text = { Text(tr(R.string.s_bianji)) }, onClick = { menu = false; onEdit() })
            DropdownMenuItem(text = { Text(tr(R.string.s_shanchu)) }, onClick = { menu = false; onDelete() })
            // Splitting is offered only when the item has no image path.
            if (item.imagePath == null) DropdownMenuItem(text = { Text(tr(R.string.s_chaici)) }, onClick = { menu = false; onSplit() })
        }
    }
}

/** The quick-send form: its text boxes take the keyboard's own typing (see the service's commitText). */
@Composable
private fun QuickSendForm(item: ClipboardItem?, onSave: (String, String) -> Unit) {
    // Each AndroidView factory runs once, when the box enters composition. It points a holder at
    // the new EditText, and onRelease clears the holder again so it is not left pointing at a
    // discarded view.
    Column(Modifier.padding(8.dp)) {
        // Prefilled from the item when editing; only this phrase box requests focus.
        AndroidView({ EditText(it).apply { hint = tr(R.string.s_duanyu); setText(item?.text); QuickSendFormEditTextHolder.editText = this; requestFocus() } },
            Modifier.fillMaxWidth(), onRelease = { QuickSendFormEditTextHolder.editText = null })
        AndroidView({ EditText(it).apply { hint = tr(R.string.s_bianma); setText(item?.code); QuickSendFormCodeEditTextHolder.editText = this } },
            Modifier.fillMaxWidth(), onRelease = { QuickSendFormCodeEditTextHolder.editText = null })
        // Save reads both boxes through their holders. Blank text does nothing and leaves the form
        // open; the code may be empty.
        TextButton(onClick = {
            val text = QuickSendFormEditTextHolder.editText?.text?.toString().orEmpty()
            if (text.isNotBlank()) onSave(text, QuickSendFormCodeEditTextHolder.editText?.text?.toString().orEmpty())
        }) { Text(tr(R.string.s_baocun)) }
    }
}
