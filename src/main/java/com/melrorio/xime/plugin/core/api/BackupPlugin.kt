package com.melrorio.xime.plugin.core.api

/** Where full backups and word-sync snapshots are kept off the device: files by name. */
interface BackupPlugin : IPluginEntryClass {
    suspend fun upload(name: String, data: ByteArray): BackupResult
    /** The files stored; null when they can't be listed. */
    suspend fun list(): List<RemoteBackupEntry>?
    suspend fun download(name: String): ByteArray?
    suspend fun delete(name: String): Boolean
}

data class RemoteBackupEntry(val name: String)

/** [message] tells what failed, or adds a note to a success. */
data class BackupResult(val ok: Boolean, val message: String? = null)
