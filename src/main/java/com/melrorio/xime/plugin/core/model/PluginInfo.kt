package com.melrorio.xime.plugin.core.model

import com.melrorio.xime.plugin.core.runtime.installer.CapabilitiesConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A plugin's manifest (manifest.json in its folder): [main] is the entry script, [icon] an image file beside it. */
@Serializable
data class PluginInfo(
    val id: String,
    val name: String,
    val version: String = "",
    val description: String = "",
    val category: PluginCategory = PluginCategory.TOOL,
    val main: String = "main.js",
    val icon: String? = null,
    val capabilities: CapabilitiesConfig? = null,
)

@Serializable
enum class PluginCategory {
    @SerialName("tool") TOOL,
    @SerialName("emoji") EMOJI,
    @SerialName("asr") ASR,
    @SerialName("clipboard_sync") CLIPBOARD_SYNC,
    @SerialName("backup") BACKUP,
}
