/*
 * Renders the clipboard sync settings page, where the user picks which installed clipboard sync
 * plugin is active and configures it. The screen reads the enabled flag, the enabled plugin
 * instances and the installed plugin metadata once, when it enters composition, and pairs them by
 * plugin id. The chosen service is held twice: an id drives the picker dialog, and an (id, plugin)
 * pair drives the current-service row and the embedded config form. Choosing a service writes the
 * id at once, then on an IO coroutine disables and unloads every other clipboard plugin, enables
 * and launches the chosen one, and re-queries to refresh the pair.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ActivePluginSelection
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.ClipboardSyncPlugin
import com.melrorio.xime.plugin.core.model.PluginCategory
import com.melrorio.xime.plugin.core.model.PluginInfo
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.settings.SettingsPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClipboardSyncSettingsContent(
    onBack: () -> Unit,
    onNavigateToMarket: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Read once and kept by remember, so a change made elsewhere shows only after this composable
    // leaves and re-enters composition.
    val syncEnabled = remember { SettingsPreferences.isClipboardSyncEnabled(context) }
    // Pairs of plugin id and ClipboardSyncPlugin instance; `first` is matched against
    // PluginInfo.id throughout this file.
    val enabledSyncPlugins = remember {
        ExtensionManager.getEnabledClipboardSyncPlugins(context)
    }
    // Resolved from the stored id and the ids of the enabled plugins only; this id is what the
    // picker marks as selected.
    var selectedClipboardSyncPluginId by remember {
        mutableStateOf(
            ActivePluginSelection.resolve(
                SettingsPreferences.getClipboardSyncPluginId(context),
                enabledSyncPlugins.map { it.first }
            )
        )
    }
    // Falls back to the first enabled plugin when none matches the resolved id, and is null when
    // no plugin is enabled. In the fallback case this pair and the id above can name different
    // plugins.
    var selectedClipboardSyncPlugin by remember {
        mutableStateOf(
            enabledSyncPlugins.firstOrNull { it.first == selectedClipboardSyncPluginId }
                ?: enabledSyncPlugins.firstOrNull()
        )
    }
    val installedPlugins = remember { ExtensionManager.getAllInstalledPlugins() }

    // Drawn from installed plugins, not just enabled ones, so the picker can offer and switch to a
    // plugin that is currently disabled.
    val clipboardPlugins = remember {
        installedPlugins.filter { it.category == PluginCategory.CLIPBOARD_SYNC }
    }

    var showServicePicker by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Only a notice: the service row and config form below still render and stay editable
            // while sync is off.
            if (!syncEnabled) {
                Text(
                    text = tr(R.string.s_tongbuyiguanbi_zaishangyiji_ji_5e4e4),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            SettingsSection(title = tr(R.string.s_tongbufuwu)) {
                // The branch depends on installed plugins. If some are installed but none is
                // enabled, the row still shows, with a null id and plugin.
                if (clipboardPlugins.isNotEmpty()) {
                    val selectedInfo = installedPlugins.firstOrNull { it.id == selectedClipboardSyncPlugin?.first }
                    CurrentServiceItem(
                        pluginInfo = selectedInfo,
                        pluginId = selectedClipboardSyncPlugin?.first,
                        plugin = selectedClipboardSyncPlugin?.second,
                        onClick = { showServicePicker = true }
                    )
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = tr(R.string.s_weianzhuangjiantiebantongbucha_9bf61),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Button(
                            onClick = onNavigateToMarket,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(tr(R.string.s_qianwangkuozhanshangdian))
                        }
                    }
                }
            }
            // Copied into a local val so the null check smart-casts; a delegated var cannot be
            // smart-cast.
            val selectedSync = selectedClipboardSyncPlugin
            if (selectedSync != null) {
                val selectedSyncInfo = installedPlugins.firstOrNull { it.id == selectedSync.first }
                // Falls back to the raw id when the plugin has no installed metadata.
                val selectedSyncName = selectedSyncInfo?.name ?: selectedSync.first
                // Shown in embedded mode inside this page's scroll column, so its back callback
                // does nothing.
                PluginConfigFormScreen(
                    pluginId = selectedSync.first,
                    plugin = selectedSync.second,
                    pluginName = selectedSyncName,
                    onBack = {},
                    embedded = true,
                    title = tr(R.string.s_peizhi_2, selectedSyncName)
                )
            }
        }
    }

    if (showServicePicker) {
        SettingsSingleChoiceDialog(
            title = tr(R.string.s_xuanzetongbufuwu),
            options = clipboardPlugins.map { pluginInfo ->
                val clipboardSync = pluginInfo.capabilities?.clipboardSync
                // Builds each option's text from the description, then a protocol line when any
                // protocols are declared, then a note when attachments is not exactly true. A null
                // capability block counts as having no protocols and no attachments.
                val description = buildString {
                    append(pluginInfo.description)
                    val protocols = clipboardSync?.protocols.orEmpty()
                    if (protocols.isNotEmpty()) {
                        append(tr(R.string.s_ntongbuxieyi))
                        append(protocols.joinToString("、"))
                    }
                    if (clipboardSync?.attachments != true) {
                        append(tr(R.string.s_ngaichajianbuzhichitupiantongb_4018b))
                    }
                }
                SettingsChoiceOption(
                    id = pluginInfo.id,
                    title = pluginInfo.name,
                    description = description
                )
            },
            selectedId = selectedClipboardSyncPluginId,
            onSelect = { pluginId ->
                showServicePicker = false
                if (pluginId == selectedClipboardSyncPluginId) return@SettingsSingleChoiceDialog
                selectedClipboardSyncPluginId = pluginId
                SettingsPreferences.setClipboardSyncPluginId(context, pluginId)
                coroutineScope.launch(Dispatchers.IO) {
                    // Every other clipboard plugin is disabled and unloaded before the chosen one
                    // is launched, which leaves at most one clipboard sync plugin enabled by this
                    // path.
                    clipboardPlugins
                        .filter { it.id != pluginId }
                        .forEach { info ->
                            SettingsPreferences.setPluginEnabled(context, info.id, false)
                            PluginManager.unloadPlugin(info.id)
                        }
                    SettingsPreferences.setPluginEnabled(context, pluginId, true)
                    PluginManager.launchPlugin(pluginId)
                    // Re-queried after the launch to get the new instance. If the chosen id is not
                    // among the enabled plugins, this becomes null, which hides the config form
                    // and shows the row's no-selection state.
                    selectedClipboardSyncPlugin =
                        ExtensionManager.getEnabledClipboardSyncPlugins(context)
                            .firstOrNull { it.first == pluginId }
                }
            },
            onDismiss = { showServicePicker = false }
        )
    }
}

/**
 * Shows the active service's icon, name, description and capability summary as one clickable row
 * that opens the picker. Every input may be null, and each text falls back on its own.
 */
@Composable
private fun CurrentServiceItem(
    pluginInfo: PluginInfo?,
    pluginId: String?,
    plugin: ClipboardSyncPlugin?,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on id and plugin only, so a change to pluginInfo alone does not re-extract the icon.
    // There is no icon unless both id and instance exist.
    val icon = remember(pluginId, plugin) {
        if (pluginId != null && plugin != null) {
            ExtensionManager.extractPluginIcon(context, pluginId, plugin, pluginInfo)
        } else null
    }
    val clipboardSync = pluginInfo?.capabilities?.clipboardSync

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PluginIconView(
            icon = icon,
            category = PluginCategory.CLIPBOARD_SYNC
        )

        Spacer(modifier = Modifier.width(16.dp))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back from the metadata name to the id, and then to a placeholder string when
            // nothing is selected.
            Text(
                text = pluginInfo?.name ?: pluginId ?: tr(R.string.s_weixuanzetongbufuwu),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
            // A null pluginInfo makes isNullOrBlank true, so the description line is skipped.
            if (!pluginInfo?.description.isNullOrBlank()) {
                Text(
                    text = pluginInfo?.description.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Only an explicit true selects the text-and-images string. A null capability block or
            // null attachments falls to the other string.
            val contentKinds = if (clipboardSync?.attachments == true) {
                tr(R.string.s_wenziyutupian)
            } else {
                tr(R.string.s_jinwenzi)
            }
            // With protocols ["A", "B"], the summary is the protocol label followed by "A、B · "
            // and then the content-kinds string. With null or empty protocols, it is the
            // content-kinds string alone.
            val capabilitySummary = if (clipboardSync?.protocols.isNullOrEmpty()) {
                contentKinds
            } else {
                tr(R.string.s_tongbuxieyi) + clipboardSync?.protocols?.joinToString("、").orEmpty() + " · " + contentKinds
            }
            Text(
                text = capabilitySummary,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Only a null id picks the first label. A fallback pair from the enabled list always has
        // an id, so it shows the second.
        Text(
            text = if (pluginId == null) tr(R.string.s_xuanze) else tr(R.string.s_qiehuan),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
