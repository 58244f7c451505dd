package com.melrorio.xime.plugin.core.api

/** What every loaded plugin instance is; callers cast it to the kind they need (ToolPlugin, EmojiPlugin, …). */
interface IPluginEntryClass
