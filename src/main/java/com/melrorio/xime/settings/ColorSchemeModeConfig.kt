/*
 * Holds optional light and dark color scheme names; either may be null.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class ColorSchemeModeConfig(
    val light: String? = null,
    val dark: String? = null,
)
