package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/**
 * One colour scheme of the config, colours as 0xAARRGGBB or 0xRRGGBB; [backgroundImage] is a file
 * under files/rime (or a bundled asset) drawn behind the keys.
 */
@Serializable
data class ColorSchemeEntry(
    val keyboardBackground: Long,
    val keyBackground: Long,
    val keyText: Long,
    val specialKeyBackground: Long,
    val specialKeyText: Long,
    val bubbleBackground: Long? = null,
    val backgroundImage: String? = null,
)
