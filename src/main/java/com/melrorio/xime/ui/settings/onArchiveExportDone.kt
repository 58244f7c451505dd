/*
 * Finishes an archive export: it clears the busy marker, updates the stored backup time, then
 * suspends until the snackbar with the success text or the failure message is dismissed.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.ExportResult
import com.melrorio.xime.settings.SettingsPreferences

internal suspend fun onArchiveExportDone(
    result: Result<ExportResult>,
    context: Context,
    snackbar: SnackbarHostState,
    busyOp: MutableState<String?>,
    lastBackupAt: MutableState<Long>,
) {
    busyOp.value = null
    // A failed export leaves lastBackupAt as it was, so the screen keeps showing the previous
    // backup time.
    if (result.isSuccess) lastBackupAt.value = SettingsPreferences.getLastBackupAt(context)
    snackbar.showSnackbar(
        result.fold(
            onSuccess = { tr(R.string.s_yidaochuwanzhengbeifendaoxiaza_c8a5d, it.fileName) },
            onFailure = { tr(R.string.s_daochushibai, it.message) },
        ),
    )
}
