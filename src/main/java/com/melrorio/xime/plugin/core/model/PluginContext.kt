package com.melrorio.xime.plugin.core.model

/** What an adapter knows of the plugin it wraps. */
data class PluginContext(val pluginInfo: PluginInfo)
