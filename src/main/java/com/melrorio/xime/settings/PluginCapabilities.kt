/*
 * Serializable holder of optional tool and speech capabilities, both null unless set.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class PluginCapabilities(
    val tool: PluginToolCapability? = null,
    val speech: PluginSpeechCapability? = null,
)
