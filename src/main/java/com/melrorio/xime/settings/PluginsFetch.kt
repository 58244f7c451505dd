/*
 * Bundles fetched market plugin items with the source they came from.
 */
package com.melrorio.xime.settings

/**
 * Only updatedAt has a default, so callers must always pass plugins and source.
 */
data class PluginsFetch(
    val plugins: List<MarketPluginItem>,
    val source: String,
    val updatedAt: String = "",
)
