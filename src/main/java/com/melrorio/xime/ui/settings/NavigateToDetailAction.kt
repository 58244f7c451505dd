/*
 * A no-argument callback that passes the bound item's scheme id to the navigation callback.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.settings.MarketSchemeItem

internal class NavigateToDetailAction(
    private val onNavigateToDetail: (String) -> Unit,
    private val item: MarketSchemeItem,
) : () -> Unit {
    override fun invoke() = onNavigateToDetail(item.scheme.id)
}
