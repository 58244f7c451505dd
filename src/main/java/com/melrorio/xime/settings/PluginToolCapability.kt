/*
 * Serializable tool capability record; a display left out when decoding defaults to an empty
 * string.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class PluginToolCapability(
    val display: String = "",
)
