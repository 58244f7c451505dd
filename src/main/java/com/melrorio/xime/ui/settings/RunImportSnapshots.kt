/*
 * Imports snapshot files from a list of Uris, then hands the result to onSnapshotImportDone on the
 * main dispatcher to update state and notify.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.melrorio.xime.settings.SyncManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 批量导入快照；结果在主线程经 [onSnapshotImportDone] 提示并更新状态。 */
suspend fun runImportSnapshots(
    ctx: Context,
    uris: List<Uri>,
    snackbarHost: SnackbarHostState,
    busyOp: MutableState<String?>,
    lastSyncAt: MutableState<Long>,
) {
    // Runs on the caller's dispatcher; only the follow-up step is moved to Main.
    val result = SyncManager.importSnapshots(ctx, uris)
    withContext(Dispatchers.Main) {
        onSnapshotImportDone(ctx, snackbarHost, result, busyOp, lastSyncAt)
    }
}
