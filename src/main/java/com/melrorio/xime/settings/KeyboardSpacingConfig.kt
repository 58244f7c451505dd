package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/** One keyboard's override of the key spacing and corner radius; null keeps the global value. */
@Serializable
data class KeyboardSpacingConfig(
    val spacingX: Float? = null,
    val spacingY: Float? = null,
    val cornerRadius: Int? = null,
)
