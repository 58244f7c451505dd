/*
 * Serializable speech capability record; fields left out when decoding take an empty mode and
 * false.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class PluginSpeechCapability(
    val inputMode: String = "",
    val supportsPartialResults: Boolean = false,
)
