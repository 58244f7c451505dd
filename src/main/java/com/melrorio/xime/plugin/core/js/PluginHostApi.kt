package com.melrorio.xime.plugin.core.js

import com.melrorio.xime.plugin.core.config.NoopPluginConfigStore
import com.melrorio.xime.plugin.core.config.PluginConfigStore
import com.melrorio.xime.plugin.core.security.PluginErrorLog
import com.melrorio.xime.util.FileLogger
import java.io.File

/** What the host bindings do for one plugin: its log, its config store and the files of its folder. */
class PluginHostApi(
    private val pluginId: String,
    private val pluginDir: File,
    private val config: PluginConfigStore = NoopPluginConfigStore,
) {
    fun log(msg: String) = FileLogger.i("Plugin/$pluginId", msg)

    fun logError(msg: String) = PluginErrorLog.logError(pluginId, "插件报错", msg)

    fun configGet(key: String): String? = config.get(key)

    fun configSet(key: String, value: String) = config.set(key, value)

    fun configRemove(key: String) = config.remove(key)

    /** Names in a folder of the plugin's own; a path leading outside it lists nothing. */
    fun resourceList(path: String): List<String> {
        val root = pluginDir.canonicalFile
        val dir = File(root, path).canonicalFile
        if (dir != root && !dir.path.startsWith(root.path + File.separator)) return emptyList()
        return dir.list()?.sorted().orEmpty()
    }
}
