package com.melrorio.xime.plugin

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.ClipboardSyncPlugin
import com.melrorio.xime.plugin.core.api.IPluginEntryClass
import com.melrorio.xime.plugin.core.model.PluginInfo
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.plugin.core.runtime.installer.PluginInstaller
import com.melrorio.xime.settings.SettingsPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The installed plugins (files/plugins/<id>) and the way in for the keyboard and the settings. */
object ExtensionManager {
    @Volatile
    var appContext: Context? = null
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val installed = MutableStateFlow<List<PluginInfo>>(emptyList())

    val installedPlugins: StateFlow<List<PluginInfo>> get() = installed

    /** The running plugins by id; it changes when one is launched or unloaded. */
    val pluginEntries: StateFlow<Map<String, IPluginEntryClass>> get() = PluginManager.instances

    @get:JvmName("allInstalledPluginsList")
    val allInstalledPlugins: List<PluginInfo> get() = installed.value

    fun getAllInstalledPlugins(): List<PluginInfo> = installed.value

    /** Reads the installed plugins and launches the enabled ones, once per process. */
    fun init(context: Context) {
        val first = appContext == null
        appContext = context.applicationContext
        if (!first) return
        refresh(context)
        scope.launch {
            installed.value.filter { SettingsPreferences.isPluginEnabled(context, it.id) }.forEach { PluginManager.launchPlugin(it.id) }
        }
    }

    internal fun pluginDir(context: Context, id: String) = File(context.filesDir, "plugins/$id")

    private fun refresh(context: Context) {
        installed.value = pluginDir(context, "").listFiles().orEmpty().sortedBy { it.name }.mapNotNull { PluginInstaller.readManifest(it) }
    }

    /** Installs (or replaces) a plugin package, a folder or a zip, then enables and launches it; null if it is not one. */
    suspend fun installPlugin(context: Context, source: File): PluginInfo? {
        init(context)
        val info = withContext(Dispatchers.IO) { PluginInstaller.install(source, pluginDir(context, "")) } ?: return null
        PluginManager.unloadPlugin(info.id)
        refresh(context)
        setPluginEnabled(context, info.id, true)
        return info
    }

    suspend fun setPluginEnabled(context: Context, id: String, enabled: Boolean) {
        SettingsPreferences.setPluginEnabled(context, id, enabled)
        if (enabled) PluginManager.launchPlugin(id) else PluginManager.unloadPlugin(id)
    }

    fun getPluginById(id: String): IPluginEntryClass? = PluginManager.getPluginInstance(id)

    fun getEnabledClipboardSyncPlugins(context: Context) = enabledPlugins<ClipboardSyncPlugin>(context)

    fun getEnabledBackupPlugins(context: Context) = enabledPlugins<BackupPlugin>(context)

    /** The running, enabled plugins of one kind, in install order, by id. */
    private inline fun <reified T> enabledPlugins(context: Context): List<Pair<String, T>> = installed.value.mapNotNull { info ->
        (getPluginById(info.id) as? T)?.takeIf { SettingsPreferences.isPluginEnabled(context, info.id) }?.let { info.id to it }
    }

    /** The manifest's icon file as an image; null when it names none or it doesn't decode. */
    fun extractPluginIcon(context: Context, pluginId: String, pluginInstance: Any?, pluginInfo: PluginInfo?): ImageBitmap? {
        val icon = (pluginInfo ?: installed.value.find { it.id == pluginId })?.icon ?: return null
        return BitmapFactory.decodeFile(File(pluginDir(context, pluginId), icon).path)?.asImageBitmap()
    }
}
