package com.melrorio.xime.plugin.core.config

import android.content.Context

/** A plugin's own settings, as strings by key. */
interface PluginConfigStore {
    fun get(key: String): String?
    fun set(key: String, value: String)
    fun remove(key: String)
    fun keys(): Set<String>
}

/** One SharedPreferences file per plugin: the script reads it through xime.config, the settings form writes it. */
class PrefsPluginConfigStore(context: Context, pluginId: String) : PluginConfigStore {
    private val prefs = context.getSharedPreferences("plugin_config_$pluginId", Context.MODE_PRIVATE)
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun set(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun remove(key: String) = prefs.edit().remove(key).apply()
    override fun keys(): Set<String> = prefs.all.keys
}
