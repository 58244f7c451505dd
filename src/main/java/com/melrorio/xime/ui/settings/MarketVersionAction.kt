package com.melrorio.xime.ui.settings

/**
 * Installed when the listed version is the installed one; Update when an update is
 * available and the listed version equals the non-blank current version; otherwise Download.
 */
fun pluginVersionAction(
    installedVersion: String?,
    hasUpdate: Boolean,
    currentVersion: String,
    version: String,
): PluginVersionAction = when {
    // Checked first, so Installed wins even when an update also matches.
    installedVersion != null && version == installedVersion -> PluginVersionAction.Installed
    // A blank currentVersion never yields Update.
    hasUpdate && currentVersion.isNotBlank() && version == currentVersion ->
        PluginVersionAction.Update
    else -> PluginVersionAction.Download
}
