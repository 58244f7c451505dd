/*
 * Evaluates a plugin's entry script in the runtime engine once, then checks that it defined a
 * non-null globalThis.plugin object. A missing file or a missing object is logged to both Logcat
 * and PluginErrorLog and yields false. Success sets loaded, so later calls return true at once.
 */
package com.melrorio.xime.plugin.core.js

import android.util.Log
import com.melrorio.xime.plugin.core.security.ErrorCategory
import com.melrorio.xime.plugin.core.security.PluginErrorLog
import java.io.File

internal suspend fun JsScriptRuntime.loadPlugin(): Boolean {
    if (loaded) return true

    val entryFile = File(pluginDir, entryScript)
    if (!entryFile.exists()) {
        Log.e("JsRuntime", "Entry script not found: ${entryFile.absolutePath}")
        PluginErrorLog.logError(
            pluginId,
            "脚本加载失败",
            "入口脚本不存在: $entryScript",
            category = ErrorCategory.SCRIPT_ERROR,
        )
        return false
    }

    // Errors thrown here are not caught, so they reach the caller while loaded is still false.
    engine.evaluate<Any?>(entryFile.readText(), entryScript)

    // 入口脚本必须定义 globalThis.plugin（插件对象），否则视为加载失败。
    val hasPlugin = engine.evaluate<Any?>(
        "(typeof globalThis.plugin === 'object' && globalThis.plugin !== null)",
        "main.js",
    ) as? Boolean ?: false
    if (!hasPlugin) {
        Log.e("JsRuntime", "Entry script did not export globalThis.plugin: $pluginId")
        PluginErrorLog.logError(
            pluginId,
            "脚本加载失败",
            "入口脚本未定义全局对象 plugin（请添加 globalThis.plugin = {...}）",
            category = ErrorCategory.SCRIPT_ERROR,
        )
        return false
    }

    // Set only after both checks pass, so a failed attempt can be retried.
    loaded = true
    Log.d("JsRuntime", "Plugin $pluginId loaded from $entryScript")
    return true
}
