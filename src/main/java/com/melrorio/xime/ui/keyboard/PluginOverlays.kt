/*
 * Draws the two overlays that plugins fill. ToolPanelOverlay shows a tool plugin's panel from
 * UI-state fields and puts its main EditText in ToolPanelEditTextHolder. The holder also tracks
 * the focused field and whether the user has typed, which decides when the plugin's prefill may
 * overwrite the text. Generate, plugin buttons and field edits each start an IO coroutine carrying
 * the plugin id. EmojiOverlay takes an emoji plugin from ExtensionManager, loads its categories,
 * and reloads the emoji list whenever the plugin or chosen category changes.
 */
package com.melrorio.xime.ui.keyboard

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.EmojiPlugin
import com.melrorio.xime.plugin.core.api.EmojiQuery
import com.melrorio.xime.plugin.core.api.PluginResultItem
import com.melrorio.xime.plugin.core.config.UiNodeType
import com.melrorio.xime.service.CommitToolPanelItemAction
import com.melrorio.xime.service.DispatchToolPanelAction
import com.melrorio.xime.service.ToolPanelEditTextHolder
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.service.runToolPanelGenerate
import com.melrorio.xime.service.toolPanelFieldInput
import com.melrorio.xime.ui.theme.KeyTextColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only afterTextChanged does anything: it passes the whole new text to block, for user edits and
 * for setText calls alike.
 */
private fun EditText.onChange(block: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = block(s.toString())
})

/** A tool plugin's panel: its main input (typed with the keyboard), its fields and buttons, generate, and result items. */
@Composable
fun ToolPanelOverlay(service: XimeInputMethodService) {
    val ui by service.uiState.collectAsState()
    val pluginId = ui.toolPanelPluginId
    val scope = service.lifecycleScope
    // Read at the moment it is called; empty while no main EditText is held.
    fun mainText() = ToolPanelEditTextHolder.main?.text?.toString().orEmpty()
    Column(Modifier.fillMaxWidth().height(280.dp).padding(4.dp)) {
        Row {
            TextButton(onClick = { service.closeToolPanel() }) { Text(tr(R.string.s_fanhui)) }
            // Generate raises the loading flag in UI state as well as calling
            // startToolPanelLoading. pluginId is the one captured at composition, while the main
            // text and the request epoch are read when the IO coroutine runs.
            TextButton(onClick = {
                service.startToolPanelLoading()
                service.uiState.value = service.uiState.value.copy(toolPanelLoading = true)
                scope.launch(Dispatchers.IO) { service.runToolPanelGenerate(pluginId, mainText(), ui.toolPanelRequestEpoch) }
            }) { Text(tr(R.string.s_shengcheng)) }
            // The loading label stays until something clears toolPanelLoading in UI state.
            if (ui.toolPanelLoading) Text(tr(R.string.s_jiazaizhong_2), Modifier.padding(12.dp))
        }
        // The factory runs once per view. It registers this EditText as both main and current
        // editText and takes focus; onRelease clears both holder fields.
        AndroidView({ ctx ->
            EditText(ctx).apply {
                ToolPanelEditTextHolder.main = this
                ToolPanelEditTextHolder.editText = this
                // applyingProgrammatically tells the update block's own setText apart from typing,
                // so only real edits set userEdited.
                onChange { if (!ToolPanelEditTextHolder.applyingProgrammatically) ToolPanelEditTextHolder.userEdited = true }
                requestFocus()
            }
        }, Modifier.fillMaxWidth(), update = { edit ->
            // The plugin's prefill is shown until the user edits the text.
            if (!ToolPanelEditTextHolder.userEdited && edit.text.toString() != ui.toolPanelInput) {
                // The flag is raised around setText so the listener above ignores this change; the
                // cursor is then put at the end of the prefill.
                ToolPanelEditTextHolder.applyingProgrammatically = true
                edit.setText(ui.toolPanelInput)
                edit.setSelection(edit.text.length)
                ToolPanelEditTextHolder.applyingProgrammatically = false
            }
        }, onRelease = { ToolPanelEditTextHolder.main = null; ToolPanelEditTextHolder.editText = null })
        // Plugin UI nodes are drawn in order, then the result items below them.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            ui.toolPanelUi.orEmpty().forEach { node ->
                when (node.type) {
                    // The button's key (or "" when absent) is sent with the main text and the
                    // epoch; its label falls back to the key.
                    UiNodeType.BUTTON -> TextButton(onClick = {
                        service.startToolPanelLoading()
                        scope.launch(Dispatchers.IO) {
                            // The action object is built and then invoked at once on the IO
                            // dispatcher.
                            DispatchToolPanelAction(pluginId, service, mainText(), node.key.orEmpty(), ui.toolPanelRequestEpoch)()
                        }
                    }) { Text(node.label ?: node.key.orEmpty()) }
                    // Hint and initial text are set only in the factory, since these views have no
                    // update block. A focused field becomes the holder's editText, and every text
                    // change sends the field's key and full text to the plugin on IO.
                    UiNodeType.TEXT, UiNodeType.TEXTAREA, UiNodeType.NUMBER -> AndroidView({ ctx ->
                        EditText(ctx).apply {
                            hint = node.label ?: node.placeholder
                            setText(node.value ?: node.defaultValue)
                            setOnFocusChangeListener { v, focused -> if (focused) ToolPanelEditTextHolder.editText = v as EditText }
                            onChange { scope.launch(Dispatchers.IO) { service.toolPanelFieldInput(pluginId, node.key.orEmpty(), it) } }
                        }
                    }, Modifier.fillMaxWidth())
                    else -> node.label?.let { Text(it, color = KeyTextColor) }
                }
            }
            // A tap first tells the plugin which item was picked by id, then commits the item's
            // text through the service.
            ui.toolPanelItems.forEach { item ->
                Text(item.text, color = KeyTextColor, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable {
                    CommitToolPanelItemAction(pluginId, item.id)()
                    service.commitToolPanelItem(item.text)
                }.padding(10.dp))
            }
        }
    }
}

/** Emoji from the enabled emoji plugins, by category; a tap commits one. */
@Composable
fun EmojiOverlay(service: XimeInputMethodService) {
    // Only the first EmojiPlugin among the plugin entries' values is used; no plugin gives null
    // and the empty states below.
    val entries by ExtensionManager.pluginEntries.collectAsState()
    val plugin = entries.values.filterIsInstance<EmojiPlugin>().firstOrNull()
    var categories by remember { mutableStateOf(emptyList<String>()) }
    var category by remember { mutableStateOf<String?>(null) }
    var emojis by remember { mutableStateOf(emptyList<PluginResultItem>()) }
    // Categories reload only when the plugin changes; a null plugin gives an empty list, which
    // hides the tab row.
    LaunchedEffect(plugin) { categories = plugin?.getCategories().orEmpty() }
    // A null category queries without one, which is what the first tab selects.
    LaunchedEffect(plugin, category) { emojis = plugin?.getEmojis(EmojiQuery(category = category)).orEmpty() }
    Column(Modifier.fillMaxWidth().height(280.dp)) {
        Row {
            TextButton(onClick = { service.keyboardViewModel.back() }) { Text(tr(R.string.s_fanhui)) }
            // Tab 0 is the all tab, so the category's index is shifted by one: null gives indexOf
            // −1, so tab 0; the second category gives 1, so tab 2.
            if (categories.isNotEmpty()) ScrollableTabRow(selectedTabIndex = categories.indexOf(category) + 1) {
                Tab(selected = category == null, onClick = { category = null }, text = { Text(tr(R.string.s_quanbu)) })
                categories.forEach { c -> Tab(selected = category == c, onClick = { category = c }, text = { Text(c) }) }
            }
        }
        // The list below still renders, just empty.
        if (plugin == null) Text(tr(R.string.s_zanwuchajian), Modifier.padding(12.dp))
        LazyColumn {
            // Eight emoji per row: 20 emoji give rows of 8, 8 and 4.
            items(emojis.chunked(8)) { row ->
                FlowRow {
                    row.forEach { e ->
                        Text(e.text, fontSize = 26.sp, modifier = Modifier.clickable { service.commitText(e.text) }.padding(8.dp))
                    }
                }
            }
        }
    }
}
