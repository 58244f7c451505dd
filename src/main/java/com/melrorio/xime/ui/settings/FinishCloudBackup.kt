/*
 * Records a cloud backup outcome in preferences and Compose state, clears the busy marker, then
 * reports it in a snackbar.
 */
package com.melrorio.xime.ui.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.api.BackupResult
import com.melrorio.xime.settings.SettingsPreferences

/** 云端备份完成：写入最近备份时间/错误并提示结果 */
suspend fun finishCloudBackup(
    result: BackupResult,
    ctx: Context,
    snackbarHost: SnackbarHostState,
    busyOp: MutableState<String?>,
    lastBackupAt: MutableState<Long>,
    backupError: MutableState<String?>,
) {
    busyOp.value = null
    if (result.ok) {
        // The success time is read back from preferences rather than taken from result, and the
        // stored error is cleared.
        lastBackupAt.value = SettingsPreferences.getLastBackupAt(ctx)
        SettingsPreferences.setLastBackupError(ctx, null)
        backupError.value = null
    } else {
        // A null message falls back to the unknown-error text, so a failure always stores a
        // non-null error.
        val err = result.message ?: tr(R.string.s_weizhicuowu)
        SettingsPreferences.setLastBackupError(ctx, err)
        backupError.value = err
    }
    snackbarHost.showSnackbar(
        if (result.ok) tr(R.string.s_beifenwancheng) + (result.message ?: "")
        else tr(R.string.s_beifenshibai_yuanyin, result.message ?: tr(R.string.s_weizhicuowu)),
    )
}
