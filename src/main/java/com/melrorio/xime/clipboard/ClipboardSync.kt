package com.melrorio.xime.clipboard

import android.content.ClipData
import android.content.Context
import com.melrorio.xime.plugin.ActivePluginSelection
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.settings.SettingsPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Clipboard sync through the active clipboard-sync plugin while the setting is on: text newly copied into the
 * history goes to the plugin, and what the plugin brings in (asked every few seconds) enters the history.
 */
object ClipboardSync {
    private const val PULL_MS = 5_000L
    private var job: Job? = null

    /** Starts, restarts or stops syncing to match the setting and the running plugins. */
    fun update(context: Context, scope: CoroutineScope) {
        job?.cancel()
        job = null
        if (!SettingsPreferences.isClipboardSyncEnabled(context)) return
        val plugins = ExtensionManager.getEnabledClipboardSyncPlugins(context)
        val id = ActivePluginSelection.resolve(SettingsPreferences.getClipboardSyncPluginId(context), plugins.map { it.first })
        val plugin = plugins.firstOrNull { it.first == id }?.second ?: return
        val manager = ClipboardManager.getInstance(context)
        val received = mutableSetOf<String>()
        job = scope.launch {
            launch {
                manager.items.map { items -> items.firstOrNull { !it.isPinned && it.imagePath == null }?.text }
                    .distinctUntilChanged().drop(1)
                    .collect { if (it != null && !received.remove(it)) plugin.push(it) }
            }
            while (true) {
                plugin.pull().forEach {
                    received += it
                    manager.capture(ClipData.newPlainText("sync", it))
                }
                delay(PULL_MS)
            }
        }
    }
}
