/*
 * Runs a local backup import from the given Uri on the caller's dispatcher, then passes the Result
 * to applyImportResult.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.settings.BackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importLocalBackup(
    context: Context,
    uri: Uri,
    snackbar: SnackbarHostState,
    busyOp: MutableState<String?>,
    lastSyncAt: MutableState<Long>,
) {
    val result = BackupManager.importLocal(context, uri)
    // applyImportResult writes Compose state and shows a snackbar, so it is moved to Main whatever
    // dispatcher called this.
    withContext(Dispatchers.Main) {
        applyImportResult(context, snackbar, result, busyOp, lastSyncAt)
    }
}
