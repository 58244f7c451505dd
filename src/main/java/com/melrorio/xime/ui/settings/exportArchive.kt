/*
 * Runs the archive export through RimeExportManager on the calling dispatcher, then switches to
 * the main dispatcher and hands the result to onArchiveExportDone, which clears the busy marker
 * and shows the outcome.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.settings.RimeExportManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportArchive(
    context: Context,
    snackbar: SnackbarHostState,
    busyOp: MutableState<String?>,
    lastBackupAt: MutableState<Long>,
) {
    val result = RimeExportManager.exportArchive(context)
    withContext(Dispatchers.Main) { onArchiveExportDone(result, context, snackbar, busyOp, lastBackupAt) }
}
