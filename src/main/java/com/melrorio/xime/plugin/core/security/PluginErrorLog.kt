package com.melrorio.xime.plugin.core.security

import com.melrorio.xime.util.FileLogger
import java.util.concurrent.ConcurrentHashMap

enum class ErrorCategory { SCRIPT_ERROR }

data class PluginError(val title: String, val message: String?, val category: ErrorCategory)

/** The last error of each plugin, for the keyboard and settings to show; every error also goes to the log. */
object PluginErrorLog {
    private val last = ConcurrentHashMap<String, PluginError>()

    fun logError(pluginId: String, title: String, detail: String, category: ErrorCategory = ErrorCategory.SCRIPT_ERROR) {
        FileLogger.e("Plugin/$pluginId", "$title: $detail")
        last[pluginId] = PluginError(title, detail, category)
    }

    fun getLastError(pluginId: String): PluginError? = last[pluginId]

    fun userMessage(error: PluginError): String = error.title
}
