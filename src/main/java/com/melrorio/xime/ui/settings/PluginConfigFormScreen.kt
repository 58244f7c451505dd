/*
 * Renders a plugin's settings as a form built from UiNode descriptions, either passed in or
 * fetched from the plugin's IPluginConfigurable on the IO dispatcher. Each input node takes its
 * start value from a PrefsPluginConfigStore for the plugin id and writes every change straight
 * back, so there is no separate save step. Option lists come from the node or are loaded from the
 * plugin. Button nodes run an editor action in a coroutine and stay disabled while it is marked
 * busy.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.config.IPluginConfigurable
import com.melrorio.xime.plugin.core.config.PluginConfigStore
import com.melrorio.xime.plugin.core.config.PrefsPluginConfigStore
import com.melrorio.xime.plugin.core.config.UiNode
import com.melrorio.xime.plugin.core.config.UiNodeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fetches a plugin's settings schema off the main thread; `loaded` turns true when the answer is in. */
@Composable
fun rememberPluginSettingsSchema(configurable: IPluginConfigurable?, pluginId: String): PluginSchemaState =
    produceState(PluginSchemaState(), configurable, pluginId) {
        // An exception, a null schema or a null configurable all end as an empty list, so a
        // failing plugin shows an empty form rather than an error.
        val schema = withContext(Dispatchers.IO) { runCatching { configurable?.getSettingsSchema() }.getOrNull().orEmpty() }
        // Set after the fetch in every case, so loaded tells a plugin with no settings apart from
        // one still loading.
        value = PluginSchemaState(schema, loaded = true)
    }.value

/**
 * A plugin's settings form: one field per node of [fields] (or of the plugin's own schema), each change saved at
 * once to the store the plugin reads with `xime.config.get`. [embedded] leaves out the screen's bar, for a form
 * inside another screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginConfigFormScreen(
    pluginId: String,
    pluginName: String,
    onBack: () -> Unit,
    configurable: IPluginConfigurable? = null,
    plugin: Any? = null,
    fields: List<UiNode>? = null,
    embedded: Boolean = false,
    title: String? = null,
) {
    // If there is neither a configurable nor a plugin that implements the interface, nothing is
    // drawn.
    val config = configurable ?: plugin as? IPluginConfigurable ?: return
    // When fields are given, the schema is not fetched at all.
    val nodes = fields ?: rememberPluginSettingsSchema(config, pluginId).schema
    val context = LocalContext.current
    // One store per plugin id, kept across recompositions.
    val store = remember(pluginId) { PrefsPluginConfigStore(context, pluginId) }
    val form = @Composable {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            nodes.forEach { PluginConfigField(it, store, config) }
        }
    }
    // The embedded form has no bar and no scroll of its own, so the host screen must provide
    // scrolling.
    if (embedded) {
        form()
        return
    }
    // The standalone screen wraps the form in a vertical scroll below its bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(pluginName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr(R.string.s_fanhui))
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).verticalScroll(rememberScrollState())) { form() }
    }
}

@Composable
private fun PluginConfigField(node: UiNode, store: PluginConfigStore, config: IPluginConfigurable) {
    // A node without a key uses the empty key, and the label falls back to the key.
    val key = node.key.orEmpty()
    val label = node.label ?: key
    // The start value comes from the stored value, then node.value, then defaultValue, then the
    // empty string, and is remembered per key.
    var value by remember(key) { mutableStateOf(store.get(key) ?: node.value ?: node.defaultValue.orEmpty()) }
    // Every edit updates the field and writes to the store at once.
    val save = { v: String ->
        value = v
        store.set(key, v)
    }
    // Node types not listed below fall through to a text field: TEXTAREA gets at least three
    // lines, SECRET is masked, and NUMBER shows a numeric keyboard but still stores text.
    when (node.type) {
        UiNodeType.SECTION -> Text(label, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        UiNodeType.DIVIDER -> HorizontalDivider()
        // Metrics show node.value and the unit, so "42" with "ms" gives "42 ms"; the stored value
        // is never shown.
        UiNodeType.METRIC -> Row {
            Text(label, Modifier.weight(1f))
            Text(listOfNotNull(node.value, node.unit).joinToString(" "))
        }
        UiNodeType.SWITCH -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            // Stored as the strings "true" and "false", and any other value reads as off.
            Switch(checked = value == "true", onCheckedChange = { save(it.toString()) })
        }
        UiNodeType.SELECT, UiNodeType.MULTI_SELECT -> {
            val single = node.type == UiNodeType.SELECT
            // Options from the node win, and only an empty list makes the form ask the plugin; the
            // result is remembered per key.
            val options = remember(key) { node.options.ifEmpty { loadPluginOptions(config, node).orEmpty() } }
            // Multi-select stores a comma-joined list, so "a,b" gives [a, b]. Dropping empty parts
            // makes an empty value mean nothing is picked.
            val picked = value.split(',').filter { it.isNotEmpty() }
            Text(label)
            options.forEach { o ->
                val next = if (single) o else (if (o in picked) picked - o else picked + o).joinToString(",")
                Row(Modifier.fillMaxWidth().clickable { save(next) }, verticalAlignment = Alignment.CenterVertically) {
                    // The controls take no click of their own, so the whole row is the one tap
                    // target.
                    if (single) RadioButton(selected = o == value, onClick = null) else Checkbox(checked = o in picked, onCheckedChange = null)
                    Text(o, Modifier.padding(start = 8.dp))
                }
            }
        }
        UiNodeType.BUTTON -> {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val busy = remember { mutableStateOf(false) }
            // busy is set before the launch so a second tap cannot start the action again, and the
            // same flag is handed to runUiNodeEditorAction.
            Button(onClick = {
                busy.value = true
                scope.launch { runUiNodeEditorAction(context, config, key, busy) }
            }, enabled = !busy.value) { Text(label) }
        }
        else -> OutlinedTextField(
            value = value,
            onValueChange = save,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            placeholder = node.placeholder?.let { { Text(it) } },
            suffix = node.unit?.let { { Text(it) } },
            singleLine = node.type != UiNodeType.TEXTAREA,
            minLines = if (node.type == UiNodeType.TEXTAREA) 3 else 1,
            visualTransformation = if (node.type == UiNodeType.SECRET) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (node.type == UiNodeType.NUMBER) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        )
    }
    // Help text follows every node type, including sections and dividers.
    node.helpText?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
