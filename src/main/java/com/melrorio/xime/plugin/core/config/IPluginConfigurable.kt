/*
 * Lets a plugin describe its settings UI, options and actions, with harmless defaults.
 */
package com.melrorio.xime.plugin.core.config

interface IPluginConfigurable {

    fun getSettingsSchema(): List<UiNode> = emptyList()

    fun isConfigured(): Boolean = true

    fun getOptions(key: String): List<String>? = null

    suspend fun onAction(action: String): String? = null
}
