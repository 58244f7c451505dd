package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/**
 * The keyboard's look and layout: the colour scheme for light and dark mode, key shape and shadow,
 * the letter rows, the panels, and per keyboard section the keys' gestures by key id.
 */
@Serializable
data class StyleConfig(
    @Serializable(with = ColorSchemeModeConfigSerializer::class)
    val colorScheme: ColorSchemeModeConfig? = null,
    val key: KeyboardKeyPartial? = null,
    val shadow: KeyboardShadowPartial? = null,
    val qwerty: QwertyRowsConfig? = null,
    val panels: Map<String, PanelLayoutConfig> = emptyMap(),
    val keys: Map<String, Map<String, KeyboardGestureConfig>> = emptyMap(),
)
