/*
 * Wraps refreshRemoteList as a no-argument function object that holds the scope, active plugin,
 * busy marker, remote list and snackbar, so it can be passed as a plain callback.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import kotlinx.coroutines.CoroutineScope

internal class RefreshRemoteListAction(
    private val scope: CoroutineScope,
    private val activePlugin: MutableState<Pair<String, BackupPlugin>?>,
    private val busyOp: MutableState<String?>,
    private val remoteList: MutableState<List<RemoteBackupEntry>?>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    /**
     * Every call forwards the same state objects captured at construction, so results land in
     * those states.
     */
    override fun invoke() {
        refreshRemoteList(scope, activePlugin, busyOp, remoteList, snackbar)
    }
}
