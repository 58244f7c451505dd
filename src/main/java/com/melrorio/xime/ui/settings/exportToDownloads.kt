/*
 * Runs the SyncManager export to Downloads on the calling dispatcher, then passes its result, the
 * snackbar and the busy marker to showExportResult on the main dispatcher.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.settings.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportToDownloads(
    context: Context,
    snackbar: SnackbarHostState,
    busyOp: MutableState<String?>,
) {
    val result = SyncManager.exportToDownloads(context)
    withContext(Dispatchers.Main) { showExportResult(snackbar, result, busyOp) }
}
