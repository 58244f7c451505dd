package com.melrorio.xime.correction

import android.content.Context
import androidx.compose.ui.geometry.Rect
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.settings.keyTapLogFile
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The key-tap log the neighbouring-key correction learns from: while the setting is on, each tap is a
 * JSON line in files/logs/key_tap.jsonl with the key, where the finger landed (dp from the key's
 * centre) and the key's size in dp. It stays on the device.
 */
object KeyTapLogger {
    @Volatile
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** A tap on [key] at ([x], [y]) in the key's own coordinates; [keyBounds] gives its size. */
    @Synchronized
    fun recordTap(key: String, x: Float, y: Float, keyBounds: Rect, density: Float) {
        val ctx = context ?: return
        if (!SettingsPreferences.isKeyTapLogEnabled(ctx)) return
        val line = buildJsonObject {
            put("key", key)
            put("dx", (x - keyBounds.width / 2) / density)
            put("dy", (y - keyBounds.height / 2) / density)
            put("w", keyBounds.width / density)
            put("h", keyBounds.height / density)
        }
        keyTapLogFile(ctx).apply { parentFile?.mkdirs() }.appendText("$line\n")
    }
}
