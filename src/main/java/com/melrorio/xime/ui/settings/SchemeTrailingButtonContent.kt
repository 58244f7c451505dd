/*
 * Draws the trailing button for one market item, reading the current UI state from a State holder.
 * It hands the button remembered download and update callbacks, each bound to the view model and
 * item.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.viewmodel.SchemaMarketUiState
import com.melrorio.xime.viewmodel.SchemaMarketViewModel

internal class SchemeTrailingButtonContent(
    private val item: MarketSchemeItem,
    private val viewModel: SchemaMarketViewModel,
    private val uiState: State<SchemaMarketUiState>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state inside composition makes this composable recompose whenever the
        // state's value changes.
        val uiState by this.uiState
        SchemeTrailingButton(
            item = item,
            uiState = uiState,
            onDownload = remember(viewModel, item) { DownloadSchemeAction(viewModel, item) },
            onUpdate = remember(viewModel, item) { UpdateSchemeAction(viewModel, item) },
        )
    }
}
