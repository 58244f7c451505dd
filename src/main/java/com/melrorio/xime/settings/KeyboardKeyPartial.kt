/*
 * Mirrors KeyboardKeyConfig's fields, but every one is nullable and defaults to null.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class KeyboardKeyPartial(
    val cornerRadius: Int? = null,
    val spacingX: Float? = null,
    val spacingY: Float? = null,
    val spacingOverrides: Map<String, KeyboardSpacingConfig>? = null,
)
