/*
 * Serializable clipboard-sync capability settings; omitted fields decode as no protocols and no
 * attachments.
 */
package com.melrorio.xime.plugin.core.runtime.installer

import kotlinx.serialization.Serializable

@Serializable
data class ClipboardSyncCapabilitiesConfig(
    val protocols: List<String> = emptyList(),
    val attachments: Boolean = false,
)
