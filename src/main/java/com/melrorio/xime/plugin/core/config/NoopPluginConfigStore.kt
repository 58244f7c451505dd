/*
 * A PluginConfigStore that keeps nothing: reads find no value or key, and writes are dropped.
 */
package com.melrorio.xime.plugin.core.config

object NoopPluginConfigStore : PluginConfigStore {
    override fun get(key: String): String? = null
    override fun set(key: String, value: String) {}
    override fun remove(key: String) {}
    override fun keys(): Set<String> = emptySet()
}
