/*
 * Holds a plugin's capability settings as one serializable record: optional nested configs per
 * feature, an event name list and three boolean flags.
 */
package com.melrorio.xime.plugin.core.runtime.installer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits any key still succeeds, leaving groups
 * null, events empty and flags false.
 */
@Serializable
data class CapabilitiesConfig(
    val emoji: EmojiCapabilitiesConfig? = null,
    val speech: SpeechCapabilitiesConfig? = null,
    val tool: ToolCapabilitiesConfig? = null,
    @SerialName("clipboard_sync") val clipboardSync: ClipboardSyncCapabilitiesConfig? = null,
    val backup: BackupCapabilitiesConfig? = null,
    val events: List<String> = emptyList(),
    @SerialName("candidate_transform") val candidateTransform: Boolean = false,
    @SerialName("quick_send_read") val quickSendRead: Boolean = false,
    @SerialName("clipboard_read") val clipboardRead: Boolean = false
)
