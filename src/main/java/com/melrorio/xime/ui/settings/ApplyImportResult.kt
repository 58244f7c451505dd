/*
 * Finishes an import on the UI side: it clears the busy marker, reloads the last sync time from
 * saved preferences, and then shows a snackbar with a success message or a failure message.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SettingsPreferences

internal suspend fun applyImportResult(
    context: Context,
    snackbar: SnackbarHostState,
    result: Result<Unit>,
    busyOp: MutableState<String?>,
    lastSyncAt: MutableState<Long>,
) {
    busyOp.value = null
    lastSyncAt.value = SettingsPreferences.getLastRimeSyncAt(context)
    val error = result.exceptionOrNull()
    // showSnackbar suspends until the snackbar is dismissed, so both state updates above are
    // visible first.
    snackbar.showSnackbar(
        if (error == null) tr(R.string.s_yicongbendihuifu_zhongqiyingyo_6fcd1)
        else tr(R.string.s_daorushibai_2, error.message),
    )
}
