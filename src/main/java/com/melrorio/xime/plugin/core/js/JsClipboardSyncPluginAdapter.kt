package com.melrorio.xime.plugin.core.js

import com.melrorio.xime.plugin.core.api.ClipboardSyncPlugin
import com.melrorio.xime.plugin.core.model.PluginContext

/** A JS clipboard-sync plugin: the script's `clipboardSync` object takes `push({text})` and answers `pull()` with texts. */
class JsClipboardSyncPluginAdapter(
    runtime: JsScriptRuntime,
    pluginContext: PluginContext,
) : JsPluginAdapter(runtime, pluginContext), ClipboardSyncPlugin {

    override suspend fun push(text: String) {
        runtime.callAsync("clipboardSync.push", mapOf("text" to text))
    }

    override suspend fun pull(): List<String> = (runtime.callAsync("clipboardSync.pull") as? List<*>).orEmpty().filterIsInstance<String>()
}
