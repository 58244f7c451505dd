/*
 * A one-argument callback that passes the chosen version string, together with the bound item's
 * scheme id, to the view model's selectVersion.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.viewmodel.SchemaMarketViewModel

internal class SelectVersionAction(
    private val viewModel: SchemaMarketViewModel,
    private val item: MarketSchemeItem,
) : (String) -> Unit {
    override fun invoke(version: String) {
        viewModel.selectVersion(item.scheme.id, version)
    }
}
