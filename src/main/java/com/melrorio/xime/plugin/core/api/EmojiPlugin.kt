package com.melrorio.xime.plugin.core.api

import android.content.Context

/** A plugin that supplies emoji (or stickers, kaomoji…) by category and keyword. */
interface EmojiPlugin : IPluginEntryClass {
    suspend fun getEmojis(query: EmojiQuery): List<PluginResultItem>
    suspend fun getCategories(): List<String>
    fun hasSettings(): Boolean = false
    fun openSettings(context: Context) {}
}

data class EmojiQuery(val category: String? = null, val keyword: String? = null, val topK: Int = 100)
