/*
 * Ends a restore: clears the busy marker, refreshes the last sync time from preferences, and shows
 * success or failure text.
 */
package com.melrorio.xime.ui.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SettingsPreferences

/** 恢复完成：结束占位并刷新同步时间，提示重启生效或失败原因。 */
suspend fun finishRestore(
    ctx: Context,
    snackbarHost: SnackbarHostState,
    result: Result<*>,
    busyOp: MutableState<String?>,
    lastSyncAt: MutableState<Long>,
) {
    busyOp.value = null
    // Read whatever the outcome, so the shown time matches preferences after a failed restore too.
    lastSyncAt.value = SettingsPreferences.getLastRimeSyncAt(ctx)
    snackbarHost.showSnackbar(
        result.fold(
            onSuccess = { tr(R.string.s_huifuwancheng_zhongqiyingyongh_d8f09) },
            onFailure = { e -> tr(R.string.s_huifushibai, e.message) },
        )
    )
}
