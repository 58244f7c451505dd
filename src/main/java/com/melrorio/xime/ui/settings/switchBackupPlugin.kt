/*
 * Makes one backup plugin the active one: every other listed plugin is disabled in preferences and
 * unloaded, then the picked one is enabled and launched. The active state is re-read from the
 * enabled backup plugins and becomes null if the picked id is not among them.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.model.PluginInfo
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.settings.SettingsPreferences

internal suspend fun switchBackupPlugin(
    context: Context,
    backupPlugins: List<PluginInfo>,
    pickedId: String,
    activePlugin: MutableState<Pair<String, BackupPlugin>?>,
) {
    val others = backupPlugins.filter { it.id != pickedId }
    for (other in others) {
        SettingsPreferences.setPluginEnabled(context, other.id, false)
        PluginManager.unloadPlugin(other.id)
    }
    // The others are switched off first, so among backupPlugins at most pickedId remains enabled.
    SettingsPreferences.setPluginEnabled(context, pickedId, true)
    PluginManager.launchPlugin(pickedId)
    // 刷新激活的后端插件
    activePlugin.value = ExtensionManager.getEnabledBackupPlugins(context)
        .firstOrNull { it.first == pickedId }
}
