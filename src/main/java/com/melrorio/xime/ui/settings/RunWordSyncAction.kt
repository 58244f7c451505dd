/*
 * Packages runWordSync as a () -> Unit that captures the scope, context and snackbar, along with
 * the states for the active plugin, busy marker, remote sync snapshot list, last sync time and
 * sync error.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import kotlinx.coroutines.CoroutineScope

internal class RunWordSyncAction(
    private val scope: CoroutineScope,
    private val activePlugin: MutableState<Pair<String, BackupPlugin>?>,
    private val busyOp: MutableState<String?>,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val syncRemoteList: MutableState<List<RemoteBackupEntry>>,
    private val lastSyncAt: MutableState<Long>,
    private val syncError: MutableState<String?>,
) : () -> Unit {
    /**
     * Each invocation reuses the captured states, so repeated calls write into the same list,
     * timestamp and error holders; positional order must match runWordSync.
     */
    override fun invoke() {
        runWordSync(
            scope,
            activePlugin,
            busyOp,
            context,
            snackbar,
            syncRemoteList,
            lastSyncAt,
            syncError,
        )
    }
}
