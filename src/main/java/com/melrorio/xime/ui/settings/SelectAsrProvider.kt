/*
 * Makes the given provider the only enabled ASR plugin. It disables every other installed ASR
 * plugin, stores provider.id as the online speech-to-text plugin, then enables and launches it. It
 * updates activeAsrPluginId so that rows built afterwards show the new selection.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.model.PluginCategory
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.settings.SettingsPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun selectAsrProvider(
    context: Context,
    provider: AsrProvider,
    wasConfigured: Boolean,
    activeAsrPluginId: MutableState<String>,
    onNavigateToPluginSettings: (String) -> Unit,
) {
    // Only the selected ASR plugin stays enabled.
    ExtensionManager.allInstalledPlugins
        .filter { it.category == PluginCategory.ASR && it.id != provider.id }
        .forEach { pluginInfo ->
            SettingsPreferences.setPluginEnabled(context, pluginInfo.id, false)
        }

    SettingsPreferences.setSttOnlinePluginId(context, provider.id)
    SettingsPreferences.setPluginEnabled(context, provider.id, true)
    PluginManager.launchPlugin(provider.id)

    activeAsrPluginId.value = provider.id

    // An unconfigured provider sends the user to its settings page. The callback is switched to
    // the Main dispatcher because this suspend function may be called from any dispatcher.
    if (!wasConfigured) {
        withContext(Dispatchers.Main) {
            onNavigateToPluginSettings(provider.id)
        }
    }
}
