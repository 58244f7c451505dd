/*
 * Draws the download button for one version of a market item, with a download callback bound to
 * that item and version.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.settings.SchemeVersion
import com.melrorio.xime.viewmodel.SchemaMarketUiState
import com.melrorio.xime.viewmodel.SchemaMarketViewModel

internal class SchemeVersionDownloadButtonContent(
    private val item: MarketSchemeItem,
    private val uiState: SchemaMarketUiState,
    private val version: SchemeVersion,
    private val viewModel: SchemaMarketViewModel,
) {
    @Composable
    operator fun invoke() {
        // The callback is remembered on the view model, item and version, so recompositions reuse
        // it until one of those changes.
        SchemeVersionDownloadButton(
            item = item,
            uiState = uiState,
            version = version.version,
            onDownload = remember(viewModel, item, version) { SchemeVersionDownloadAction(viewModel, item, version) },
        )
    }
}
