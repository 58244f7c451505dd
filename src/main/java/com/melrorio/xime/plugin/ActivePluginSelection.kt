package com.melrorio.xime.plugin

/** Which of the enabled plugins of one kind is the active one. */
object ActivePluginSelection {
    /** The stored choice while that plugin is enabled, else the first enabled plugin; null when none is. */
    fun resolve(storedId: String?, enabledIds: List<String>): String? =
        storedId?.takeIf { it in enabledIds } ?: enabledIds.firstOrNull()
}
