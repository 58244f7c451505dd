package com.melrorio.xime.plugin.core.js

import com.melrorio.xime.plugin.core.api.IPluginEntryClass
import com.melrorio.xime.plugin.core.api.PluginResultItem
import com.melrorio.xime.plugin.core.config.IPluginConfigurable
import com.melrorio.xime.plugin.core.config.UiNode
import com.melrorio.xime.plugin.core.config.UiNodeType
import com.melrorio.xime.plugin.core.model.PluginContext
import com.melrorio.xime.util.FileLogger

/**
 * A JS plugin as the app sees it. Its settings form comes from the script's `settings` object:
 * `schema()` → nodes, `isConfigured()`, `options({key})`, `action({action})` → error text or nothing.
 */
open class JsPluginAdapter(
    val runtime: JsScriptRuntime,
    val pluginContext: PluginContext,
) : IPluginEntryClass, IPluginConfigurable {

    override fun getSettingsSchema(): List<UiNode> = parseUiNodes(runtime.call("settings.schema"))

    override fun isConfigured(): Boolean = runtime.call("settings.isConfigured") as? Boolean ?: true

    override fun getOptions(key: String): List<String>? =
        (JsScriptRuntime.jsToKotlin(runtime.call("settings.options", mapOf("key" to key))) as? List<*>)?.map { "$it" }

    override suspend fun onAction(action: String): String? = runtime.callAsync("settings.action", mapOf("action" to action))?.toString()

    /** Items from a list of `{id, text}` objects or of plain strings. */
    fun parseResultItems(result: Any?, label: String): List<PluginResultItem> {
        val list = JsScriptRuntime.jsToKotlin(result) as? List<*>
        if (list == null) {
            if (result != null) FileLogger.w("JsPlugin", "${runtime.pluginId} $label 不是数组: $result")
            return emptyList()
        }
        return list.mapNotNull { item ->
            val text = (if (item is Map<*, *>) item["text"] else item)?.toString() ?: return@mapNotNull null
            PluginResultItem((item as? Map<*, *>)?.get("id")?.toString() ?: text, text)
        }
    }

    /** Nodes from a list of `{type: 'text', key, label, …}` objects; an unknown type is skipped. */
    fun parseUiNodes(result: Any?): List<UiNode> = (JsScriptRuntime.jsToKotlin(result) as? List<*>).orEmpty().mapNotNull {
        val m = it as? Map<*, *> ?: return@mapNotNull null
        val type = UiNodeType.entries.find { t -> t.name.equals("${m["type"]}", true) } ?: return@mapNotNull null
        fun s(k: String) = m[k]?.toString()
        UiNode(
            type, s("key"), s("label"), s("value"), s("defaultValue"), (m["options"] as? List<*>).orEmpty().map { o -> "$o" },
            s("placeholder"), s("helpText"), s("unit"), s("style"), s("section"), m["required"] == true,
        )
    }
}
