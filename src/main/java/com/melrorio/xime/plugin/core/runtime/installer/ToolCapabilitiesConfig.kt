/*
 * Serializable tool settings; display stays null when the input omits it.
 */
package com.melrorio.xime.plugin.core.runtime.installer

import kotlinx.serialization.Serializable

@Serializable
data class ToolCapabilitiesConfig(
    val display: String? = null
)
