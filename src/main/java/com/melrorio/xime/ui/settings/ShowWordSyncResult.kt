/*
 * Takes a finished word sync's Result, writes it into Compose state holders, mirrors the stored
 * sync time and error from SettingsPreferences, then suspends while the snackbar shows.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import com.melrorio.xime.settings.SettingsPreferences

/**
 * Applies the outcome of a word sync to the screen state, stores the last error
 * and reports the result in a snackbar.
 */
internal suspend fun showWordSyncResult(
    fresh: List<RemoteBackupEntry>?,
    context: Context,
    result: Result<Int>,
    snackbar: SnackbarHostState,
    busyOp: MutableState<String?>,
    syncRemoteList: MutableState<List<RemoteBackupEntry>>,
    lastSyncAt: MutableState<Long>,
    syncError: MutableState<String?>,
    plugin: BackupPlugin?
) {
    // Cleared first so progress stops showing before showSnackbar suspends.
    busyOp.value = null
    // A null list keeps the previously shown remote entries.
    if (fresh != null) syncRemoteList.value = fresh
    // Read back from preferences rather than computed here.
    lastSyncAt.value = SettingsPreferences.getLastRimeSyncAt(context)
    val err = result.exceptionOrNull()?.message ?: tr(R.string.s_weizhicuowu)
    // On success null is stored, clearing any earlier error.
    SettingsPreferences.setLastSyncError(context, if (result.isSuccess) null else err)
    syncError.value = if (!result.isSuccess) err else null
    val msg = result.fold(
        onSuccess = { count ->
            when {
                // Success without a plugin gets its own message; otherwise a positive count picks
                // the merged message over the upload-only one.
                plugin == null -> tr(R.string.s_yizhenglibenjicitiao_weipeizhi_e3eb7)
                count > 0 -> tr(R.string.s_yihebing_taishebeidecitiao_bin_54620, count)
                else -> tr(R.string.s_yishangchuanbenjikuaizhao_yund_eb9ee)
            }
        },
        onFailure = { e -> tr(R.string.s_tongbushibai, e.message ?: tr(R.string.s_weizhicuowu)) }
    )
    snackbar.showSnackbar(msg)
}
