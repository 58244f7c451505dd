/*
 * Keeps the running plugins in a map from id to adapter, published as a StateFlow, and starts or
 * unloads them one at a time under a mutex. A launch finds the installed manifest, starts a JS
 * runtime on the plugin's folder with its own config store and the shared HTTP client, and wraps
 * the runtime in the adapter for its category. Events and candidate transforms reach only the
 * running JS adapters whose manifest capabilities ask for them.
 */
package com.melrorio.xime.plugin.core.runtime

import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.IPluginEntryClass
import com.melrorio.xime.plugin.core.config.PrefsPluginConfigStore
import com.melrorio.xime.plugin.core.js.CandidateTransformOutcome
import com.melrorio.xime.plugin.core.js.CandidateTransformRequest
import com.melrorio.xime.plugin.core.js.JsAsrPluginAdapter
import com.melrorio.xime.plugin.core.js.JsBackupPluginAdapter
import com.melrorio.xime.plugin.core.js.JsClipboardSyncPluginAdapter
import com.melrorio.xime.plugin.core.js.JsEmojiPluginAdapter
import com.melrorio.xime.plugin.core.js.JsPluginAdapter
import com.melrorio.xime.plugin.core.js.JsScriptRuntime
import com.melrorio.xime.plugin.core.js.JsToolPluginAdapter
import com.melrorio.xime.plugin.core.js.PluginEvent
import com.melrorio.xime.plugin.core.js.PluginHostApi
import com.melrorio.xime.plugin.core.js.http.HttpHostApi
import com.melrorio.xime.plugin.core.model.PluginCategory
import com.melrorio.xime.plugin.core.model.PluginContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The running plugins: one script runtime each, wrapped in the adapter of its category. */
object PluginManager {
    /**
     * One HttpHostApi, built the first time a launch gets this far, serves every plugin.
     */
    private val http by lazy { HttpHostApi() }
    private val lock = Mutex()
    internal val instances = MutableStateFlow<Map<String, IPluginEntryClass>>(emptyMap())

    /** Starts an installed plugin (no-op when it runs); false when it is unknown or its script fails. */
    suspend fun launchPlugin(id: String): Boolean = lock.withLock {
        // A repeated launch of a running id returns true and does nothing.
        if (id in instances.value) return true
        val context = ExtensionManager.appContext ?: return false
        val info = ExtensionManager.getAllInstalledPlugins().find { it.id == id } ?: return false
        val dir = ExtensionManager.pluginDir(context, id)
        val runtime = JsScriptRuntime(id, dir, info.main, PluginHostApi(id, dir, PrefsPluginConfigStore(context, id)), http)
        // A runtime whose script fails to start is stopped before false is returned, and the id
        // never enters the map.
        if (!runtime.start()) {
            runtime.stop()
            return false
        }
        val pc = PluginContext(info)
        // The map is replaced by a new one rather than changed in place, so collectors of
        // instances see each launch.
        instances.value += id to when (info.category) {
            PluginCategory.TOOL -> JsToolPluginAdapter(runtime, pc)
            PluginCategory.EMOJI -> JsEmojiPluginAdapter(runtime, pc)
            PluginCategory.ASR -> JsAsrPluginAdapter(runtime, pc)
            PluginCategory.BACKUP -> JsBackupPluginAdapter(runtime, pc)
            PluginCategory.CLIPBOARD_SYNC -> JsClipboardSyncPluginAdapter(runtime, pc)
            else -> JsPluginAdapter(runtime, pc)
        }
        true
    }

    suspend fun unloadPlugin(id: String): Unit = lock.withLock {
        // Only JS adapters are unloaded, and an unknown id returns quietly. The entry leaves the
        // map before its runtime stops, so lookups stop finding the plugin first.
        val plugin = instances.value[id] as? JsPluginAdapter ?: return
        instances.value -= id
        plugin.runtime.stop()
    }

    fun getPluginInstance(id: String): IPluginEntryClass? = instances.value[id]

    /** Hands the event to each running plugin whose manifest lists it under capabilities.events. */
    fun dispatchEvent(event: PluginEvent) = running()
        .filter { event.name in it.pluginContext.pluginInfo.capabilities?.events.orEmpty() }
        .forEach { it.runtime.post(event) }

    /** The first running plugin with candidate_transform answers; NoResponse when none has it. */
    suspend fun transformCandidates(request: CandidateTransformRequest): CandidateTransformOutcome =
        running().firstOrNull { it.pluginContext.pluginInfo.capabilities?.candidateTransform == true }
            ?.runtime?.transformCandidates(request) ?: CandidateTransformOutcome.NoResponse

    /**
     * Maps built with + keep insertion order, so values come in launch order, and
     * transformCandidates asks the earliest-launched plugin that has the capability.
     */
    private fun running() = instances.value.values.filterIsInstance<JsPluginAdapter>()
}
