package com.melrorio.xime.ui.settings

import androidx.compose.runtime.MutableState
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import com.melrorio.xime.settings.BackupManager
import com.melrorio.xime.settings.SyncManager

/**
 * Sync snapshots are fetched before the backup list. A null from listRemote stays null instead of
 * becoming an empty list.
 */
internal suspend fun loadRemoteLists(
    plugin: BackupPlugin,
    syncRemoteList: MutableState<List<RemoteBackupEntry>>,
    remoteList: MutableState<List<RemoteBackupEntry>?>,
) {
    syncRemoteList.value = SyncManager.listRemoteSnapshots(plugin)
    // Sync snapshots are listed separately, so keep them out of the plain backup list.
    remoteList.value = BackupManager.listRemote(plugin)?.filterNot { SyncManager.isRemoteSyncEntry(it.name) }
}
