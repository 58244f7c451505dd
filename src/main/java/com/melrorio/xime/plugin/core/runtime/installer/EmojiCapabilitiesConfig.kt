/*
 * Serializable emoji capability settings; missing fields decode as no search support and null
 * column count and item height.
 */
package com.melrorio.xime.plugin.core.runtime.installer

import kotlinx.serialization.Serializable

@Serializable
data class EmojiCapabilitiesConfig(
    val supportsSearch: Boolean = false,
    val columns: Int? = null,
    val itemHeightDp: Int? = null,
)
