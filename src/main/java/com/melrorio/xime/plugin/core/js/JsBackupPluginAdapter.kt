package com.melrorio.xime.plugin.core.js

import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.api.BackupResult
import com.melrorio.xime.plugin.core.api.RemoteBackupEntry
import com.melrorio.xime.plugin.core.model.PluginContext
import java.util.Base64

/**
 * A JS backup plugin: the script's `backup` object takes `upload({name, size})` with the file's bytes as
 * `xime.bytes.pendingArg(0)` and answers `{ok, message}`; `list()` gives `[{name}]`, `download({name})` the file
 * as base64, `delete({name})` true once it is gone.
 */
class JsBackupPluginAdapter(
    runtime: JsScriptRuntime,
    pluginContext: PluginContext,
) : JsPluginAdapter(runtime, pluginContext), BackupPlugin {

    override suspend fun upload(name: String, data: ByteArray): BackupResult {
        runtime.pendingBinaryArgs += data
        val r = try {
            runtime.callAsync("backup.upload", mapOf("name" to name, "size" to data.size)) as? Map<*, *>
        } finally {
            runtime.pendingBinaryArgs.clear()
        }
        return BackupResult(r?.get("ok") == true, r?.get("message") as? String)
    }

    override suspend fun list(): List<RemoteBackupEntry>? =
        (runtime.callAsync("backup.list") as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("name")?.let { n -> RemoteBackupEntry("$n") } }

    override suspend fun download(name: String): ByteArray? =
        (runtime.callAsync("backup.download", mapOf("name" to name)) as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }

    override suspend fun delete(name: String): Boolean = runtime.callAsync("backup.delete", mapOf("name" to name)) == true
}
