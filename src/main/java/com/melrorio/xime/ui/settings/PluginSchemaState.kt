/*
 * Holds a plugin's settings nodes and a loaded flag; the defaults mean nothing is loaded yet.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.plugin.core.config.UiNode

data class PluginSchemaState(
    val schema: List<UiNode> = emptyList(),
    val loaded: Boolean = false,
)
