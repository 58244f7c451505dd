/*
 * Renders one entry of a lazy version list as a version card. The card is marked selected when its
 * version string equals the selected version. It gets a remembered click action and a download
 * button for that version.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melrorio.xime.settings.MarketScheme
import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.settings.SchemeVersion
import com.melrorio.xime.viewmodel.SchemaMarketUiState
import com.melrorio.xime.viewmodel.SchemaMarketViewModel

class SchemeDetailItemContent(
    private val items: List<Any?>,
    private val selectedVersion: String?,
    private val viewModel: SchemaMarketViewModel,
    private val scheme: MarketScheme,
    private val item: MarketSchemeItem,
    private val uiState: SchemaMarketUiState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast is unchecked, so the list entry at this index must be a SchemeVersion or a
        // ClassCastException is thrown.
        val version = items[index] as SchemeVersion
        val isSelected = version.version == selectedVersion
        // Remember keys keep the click action across recompositions until the view model, scheme
        // or version changes.
        SchemeVersionCard(
            version = version,
            isSelected = isSelected,
            onClick = remember(viewModel, scheme, version) { SchemeCardAction(viewModel, scheme, version) },
            actions = {
                SchemeVersionDownloadButtonContent(item, uiState, version, viewModel).invoke()
            },
        )
    }
}
