/*
 * Packages runCloudBackup as a () -> Unit that holds its coroutine scope, context, snackbar and
 * the states for the active plugin, busy marker, last backup time and backup error.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.melrorio.xime.plugin.core.api.BackupPlugin
import kotlinx.coroutines.CoroutineScope

internal class RunCloudBackupAction(
    private val scope: CoroutineScope,
    private val activePlugin: MutableState<Pair<String, BackupPlugin>?>,
    private val busyOp: MutableState<String?>,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val lastBackupAt: MutableState<Long>,
    private val backupError: MutableState<String?>,
) : () -> Unit {
    /**
     * Arguments are passed by position, so their order must keep matching the parameter list of
     * runCloudBackup.
     */
    override fun invoke() {
        runCloudBackup(
            scope,
            activePlugin,
            busyOp,
            context,
            snackbar,
            lastBackupAt,
            backupError,
        )
    }
}
