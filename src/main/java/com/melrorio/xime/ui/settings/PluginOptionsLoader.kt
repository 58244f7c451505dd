/*
 * Returns the plugin's option list for a settings node, or null when the node's key is null or
 * getOptions throws.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.plugin.core.config.IPluginConfigurable
import com.melrorio.xime.plugin.core.config.UiNode

internal fun loadPluginOptions(
    configurable: IPluginConfigurable,
    node: UiNode,
): List<String>? =
    runCatching { configurable.getOptions(node.key!!) }.getOrNull()
