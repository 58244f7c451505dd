/*
 * Thin composable wrappers put the ASR engine toggle and the offline model card under one object;
 * they keep no state and pass their arguments through unchanged.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Section composables for the ASR engine and offline model settings. */
object OfflineAsrSettingsSupport {
    @Composable
    fun EngineSelector(
        useLocal: Boolean,
        onUseLocalChange: (Boolean) -> Unit,
    ) {
        // Both arguments are forwarded as given, so the current engine choice comes from the
        // caller.
        OfflineAsrEngineSelector(
            useLocal = useLocal,
            onUseLocalChange = onUseLocalChange,
        )
    }

    @Composable
    fun ModelSection(onNavigateToDownload: () -> Unit = {}) {
        // The column fills the available space and scrolls vertically, so a tall card stays
        // reachable.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
        ) {
            OfflineModelCard(onNavigateToDownload = onNavigateToDownload)
        }
    }
}
