/*
 * Binds a view model and one market item into a no-argument callback that asks the view model to
 * update that item.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.viewmodel.SchemaMarketViewModel

internal class UpdateSchemeAction(
    private val viewModel: SchemaMarketViewModel,
    private val item: MarketSchemeItem,
) : () -> Unit {
    override fun invoke() = viewModel.updateScheme(item)
}
