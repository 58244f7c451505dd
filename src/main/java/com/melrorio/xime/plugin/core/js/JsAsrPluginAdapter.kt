/*
 * Exposes a JavaScript plugin as an AsrPlugin by building on JsPluginAdapter. Capabilities come
 * from the plugin's declared speech settings, and each backend wraps the adapter's script runtime.
 */
package com.melrorio.xime.plugin.core.js

import android.content.Context
import com.melrorio.xime.plugin.core.api.AsrPlugin
import com.melrorio.xime.plugin.core.api.AsrPluginBackend
import com.melrorio.xime.plugin.core.js.asr.JsAsrBackend
import com.melrorio.xime.plugin.core.model.PluginContext
import com.melrorio.xime.plugin.core.runtime.installer.SpeechCapabilitiesConfig

class JsAsrPluginAdapter(
    runtime: JsScriptRuntime,
    pluginContext: PluginContext,
) : JsPluginAdapter(runtime, pluginContext), AsrPlugin {

    /**
     * Falls back to a default SpeechCapabilitiesConfig when capabilities or its speech part is
     * null.
     */
    override fun getCapabilities(): SpeechCapabilitiesConfig {
        return pluginContext.pluginInfo.capabilities?.speech
            ?: SpeechCapabilitiesConfig()
    }

    override fun isConfigured(): Boolean {
        // Uses JsPluginAdapter's isConfigured, chosen explicitly through the qualified super call.
        return super<JsPluginAdapter>.isConfigured()
    }

    override fun createBackend(context: Context): AsrPluginBackend {
        // Each call makes a new JsAsrBackend that shares this adapter's runtime.
        return JsAsrBackend(runtime = runtime)
    }
}
