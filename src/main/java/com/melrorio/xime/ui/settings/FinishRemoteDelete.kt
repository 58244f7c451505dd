/*
 * Applies a remote delete result: clears the busy marker, swaps in the fresh list only on success,
 * and reports the outcome.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry

/** 云端删除结果落地：成功则以新列表替换，再提示结果。 */
suspend fun finishRemoteDelete(
    ok: Boolean,
    fresh: List<RemoteBackupEntry>,
    snackbarHost: SnackbarHostState,
    busyOp: MutableState<String?>,
    remoteList: MutableState<List<RemoteBackupEntry>?>,
) {
    busyOp.value = null
    // On failure the old list stays and fresh is ignored.
    if (ok) remoteList.value = fresh
    snackbarHost.showSnackbar(
        if (ok) tr(R.string.s_yishanchugaibeifen) else tr(R.string.s_shanchushibai),
    )
}
