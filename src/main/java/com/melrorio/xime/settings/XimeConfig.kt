/*
 * Serializable config root with four optional sections, all defaulting to null; xime_index and
 * color_schemes are read from snake_case keys.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XimeConfig(
    @SerialName("xime_index")
    val ximeIndex: XimeIndexConfig? = null,
    @SerialName("color_schemes")
    val colorSchemes: Map<String, ColorSchemeEntry>? = null,
    val style: StyleConfig? = null,
    val metadata: MetadataConfig? = null,
)
