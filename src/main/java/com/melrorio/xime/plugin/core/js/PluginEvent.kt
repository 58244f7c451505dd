package com.melrorio.xime.plugin.core.js

/** A host event for the plugins whose manifest lists [name] under capabilities.events. */
data class PluginEvent(val name: String, val data: Map<String, Any?> = emptyMap())
