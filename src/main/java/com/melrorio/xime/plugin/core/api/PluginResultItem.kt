package com.melrorio.xime.plugin.core.api

/** One result a plugin offers: [text] is what gets committed, [id] what a click reports back. */
data class PluginResultItem(val id: String, val text: String)
