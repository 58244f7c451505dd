package com.melrorio.xime.settings

/**
 * Every field defaults to null, unlike KeyboardKeyConfig, so unset stays distinguishable.
 */
data class KeyboardKeyPartial(
    val cornerRadius: Int? = null,
    val spacingX: Float? = null,
    val spacingY: Float? = null,
    val spacingOverrides: Map<String, KeyboardSpacingConfig>? = null,
)
