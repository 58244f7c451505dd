/*
 * Serializable speech settings whose missing fields default to streaming input, partial results
 * and network use.
 */
package com.melrorio.xime.plugin.core.runtime.installer

import kotlinx.serialization.Serializable

@Serializable
data class SpeechCapabilitiesConfig(
    val inputMode: String = "streaming",
    val supportsPartialResults: Boolean = true,
    val requiresNetwork: Boolean = true
)
