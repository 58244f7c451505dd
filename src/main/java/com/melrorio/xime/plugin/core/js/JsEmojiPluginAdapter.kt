/*
 * Adapts a JavaScript script runtime to the emoji plugin interface by calling named script
 * functions on the IO dispatcher and converting what they return into Kotlin lists.
 */
package com.melrorio.xime.plugin.core.js

import android.content.Context
import com.melrorio.xime.plugin.core.api.EmojiPlugin
import com.melrorio.xime.plugin.core.api.EmojiQuery
import com.melrorio.xime.plugin.core.api.PluginResultItem
import com.melrorio.xime.plugin.core.model.PluginContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JavaScript Emoji 插件适配器
 *
 * 将 JsScriptRuntime 包装为 EmojiPlugin 接口
 */
class JsEmojiPluginAdapter(
    runtime: JsScriptRuntime,
    pluginContext: PluginContext
) : JsPluginAdapter(runtime, pluginContext), EmojiPlugin {

    /**
     * Both supertypes supply this method, so super<EmojiPlugin> explicitly picks the EmojiPlugin
     * implementation over JsPluginAdapter's.
     */
    override fun hasSettings(): Boolean {
        return super<EmojiPlugin>.hasSettings()
    }

    override fun openSettings(context: Context) {
        super<EmojiPlugin>.openSettings(context)
    }

    override suspend fun getEmojis(query: EmojiQuery): List<PluginResultItem> {
        return withContext(Dispatchers.IO) {
            // A null category or keyword is sent as an empty string, so the script always receives
            // all three keys.
            val result = runtime.call("emoji.query", mapOf(
                "category" to (query.category ?: ""),
                "keyword" to (query.keyword ?: ""),
                "topK" to query.topK
            ))
            parseResultItems(result, "getEmojis 返回")
        }
    }

    override suspend fun getCategories(): List<String> {
        return withContext(Dispatchers.IO) {
            val result = runtime.call("emoji.listCategories")
            // Any non-list result yields an empty list; null elements are dropped and the rest
            // stringified, so ["smileys", null, 3] becomes ["smileys", "3"].
            when (val list = JsScriptRuntime.jsToKotlin(result)) {
                is List<*> -> list.mapNotNull { it?.toString() }
                else -> emptyList()
            }
        }
    }
}
