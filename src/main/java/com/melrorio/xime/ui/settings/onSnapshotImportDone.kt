/*
 * Reports a finished snapshot import: it clears the busy marker, reloads the last sync time even
 * when the import failed, and shows a snackbar built from the import counts or the exception
 * message.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.settings.SyncManager

internal suspend fun onSnapshotImportDone(
    context: Context,
    snackbar: SnackbarHostState,
    result: Result<SyncManager.SnapshotImportResult>,
    busyOp: MutableState<String?>,
    lastSyncAt: MutableState<Long>,
) {
    busyOp.value = null
    lastSyncAt.value = SettingsPreferences.getLastRimeSyncAt(context)
    snackbar.showSnackbar(
        result.fold(
            onSuccess = { r ->
                buildString {
                    // Each part is added only when its count is positive, and the merge note only
                    // follows a snapshot count; with both counts at 0 the message is empty.
                    if (r.snapshotFiles > 0) {
                        append(tr(R.string.s_yidaoru_gekuaizhao, r.snapshotFiles))
                        if (r.merged) append(tr(R.string.s_bingwanchenghebing))
                    }
                    if (r.importedEntries > 0) {
                        // The separator is needed only when the snapshot part was written: 2
                        // snapshots and 5 entries give both parts joined by it, while 0 snapshots
                        // and 5 entries give the entries part alone.
                        if (isNotEmpty()) append("；")
                        append(tr(R.string.s_yidaoru_tiaocitiao, r.importedEntries))
                    }
                }
            },
            onFailure = { tr(R.string.s_daorushibai_2, it.message) },
        ),
    )
}
