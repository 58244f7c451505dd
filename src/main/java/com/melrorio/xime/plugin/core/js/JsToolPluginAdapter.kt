/*
 * Forwards the host's tool-panel calls to the script's `tool` object and turns the script's panel
 * state back into a ToolPanelState. Input and item clicks use the blocking runtime call, while
 * actions and state queries use callAsync from suspend functions.
 */
package com.melrorio.xime.plugin.core.js

import com.melrorio.xime.plugin.core.api.ToolPanelState
import com.melrorio.xime.plugin.core.api.ToolPlugin
import com.melrorio.xime.plugin.core.model.PluginContext

/**
 * A JS tool plugin: the script's `tool` object takes `onPanelInput({key, value})`, `onPanelAction({actionId})`,
 * `onPanelItemClick({itemId})`, and answers `getPanelState({contextText})` with `{ui, items, inputText, loading}`.
 */
class JsToolPluginAdapter(
    runtime: JsScriptRuntime,
    pluginContext: PluginContext,
) : JsPluginAdapter(runtime, pluginContext), ToolPlugin {

    override fun onPanelInput(key: String, value: String) {
        runtime.call("tool.onPanelInput", mapOf("key" to key, "value" to value))
    }

    override suspend fun onPanelAction(actionId: String) {
        runtime.callAsync("tool.onPanelAction", mapOf("actionId" to actionId))
    }

    override suspend fun getPanelState(contextText: String): ToolPanelState? {
        // The answer is converted to Kotlin values first, and anything but a map (null, a string
        // or a list) gives null rather than an empty state.
        val state = JsScriptRuntime.jsToKotlin(runtime.callAsync("tool.getPanelState", mapOf("contextText" to contextText)))
            as? Map<*, *> ?: return null
        // loading is true only for a boolean true, so a script answering "true" or 1 reads as not
        // loading.
        return ToolPanelState(
            ui = state["ui"]?.let { parseUiNodes(it) },
            items = parseResultItems(state["items"], "getPanelState items"),
            inputText = state["inputText"] as? String,
            loading = state["loading"] == true,
        )
    }

    override fun onPanelItemClick(itemId: String) {
        runtime.call("tool.onPanelItemClick", mapOf("itemId" to itemId))
    }
}
