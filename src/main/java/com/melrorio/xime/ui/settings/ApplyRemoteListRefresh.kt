/*
 * Applies a remote list refresh result to screen state and reports any error.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.melrorio.xime.plugin.core.api.RemoteBackupEntry

/** 云端列表刷新结果落地：结束占位并覆盖列表；有错误时提示错误。 */
suspend fun applyRemoteListRefresh(
    list: List<RemoteBackupEntry>,
    err: String?,
    busyOp: MutableState<String?>,
    remoteList: MutableState<List<RemoteBackupEntry>?>,
    snackbarHost: SnackbarHostState,
) {
    busyOp.value = null
    // Assigned even when err is non-null, so a failed refresh still replaces the shown list.
    remoteList.value = list
    if (err != null) snackbarHost.showSnackbar(err)
}
