/*
 * Turns every installed ASR-category plugin into an AsrProvider row for the settings screen, and
 * marks as selected the one whose id matches activeAsrPluginId. A plugin with a running AsrPlugin
 * instance supplies its live capabilities, configuration state and icon. One without an instance
 * falls back to its descriptor metadata and is reported as not ready.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.AsrPlugin
import com.melrorio.xime.plugin.core.model.PluginCategory
import com.melrorio.xime.plugin.core.runtime.PluginManager

suspend fun buildAsrProviders(
    context: Context,
    activeAsrPluginId: MutableState<String>,
): List<AsrProvider> {
    // Rows keep the order of ExtensionManager.allInstalledPlugins. activeAsrPluginId.value is read
    // once while building, so a later change to that state only shows after the list is rebuilt.
    return ExtensionManager.allInstalledPlugins
        .filter { it.category == PluginCategory.ASR }
        .map { pluginInfo ->
            val asrPlugin = PluginManager.getPluginInstance(pluginInfo.id) as? AsrPlugin
            if (asrPlugin != null) {
                val capabilities = asrPlugin.getCapabilities()
                AsrProvider(
                    id = pluginInfo.id,
                    name = pluginInfo.name,
                    description = tr(R.string.s_zaixianyuyinshibiechajian),
                    isAvailable = true,
                    isReady = asrPlugin.isConfigured(),
                    isSelected = pluginInfo.id == activeAsrPluginId.value,
                    capabilities = buildList {
                        // The first label is always the input mode, and any inputMode other than
                        // "streaming" is shown as file recognition.
                        add(
                            if (capabilities.inputMode == "streaming") {
                                tr(R.string.s_shishiliushi)
                            } else {
                                tr(R.string.s_wenjianshibie)
                            }
                        )
                        // Optional labels are appended in a fixed order, so a streaming plugin
                        // with partial results that needs the network shows three labels.
                        if (capabilities.supportsPartialResults) {
                            add(tr(R.string.s_zhongjianjieguo))
                        }
                        if (capabilities.requiresNetwork) {
                            add(tr(R.string.s_zaixian))
                        }
                    },
                    icon = ExtensionManager.extractPluginIcon(
                        context = context,
                        pluginId = pluginInfo.id,
                        pluginInstance = asrPlugin,
                        pluginInfo = pluginInfo,
                    ),
                )
            } else {
                // Plugin not loaded yet: fall back to the metadata from its descriptor.
                AsrProvider(
                    id = pluginInfo.id,
                    name = pluginInfo.name,
                    description = pluginInfo.description.ifBlank { tr(R.string.s_zaixianyuyinshibiechajian) },
                    isAvailable = true,
                    isReady = false,
                    isSelected = pluginInfo.id == activeAsrPluginId.value,
                    capabilities = listOf(tr(R.string.s_zaixian)),
                )
            }
        }
}
