package com.melrorio.xime.settings

import android.content.Context
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import com.charleskorn.kaml.YamlNamingStrategy
import com.melrorio.xime.util.FileLogger
import java.io.File

/**
 * The keyboard's layout and look, from xime.yaml: the user's copy in files/rime first, then the one
 * shipped with the app (assets/rime), so a section the user's file leaves out keeps its default.
 */
object KeysConfigHelper {
    /** Keys drawn as function keys (special colours, their own label) rather than as characters. */
    val FUNCTION_KEY_IDS = setOf("shift", "delete", "enter", "space", "number", "symbol", "emoji", "abc", "mode_change")

    private val yaml = Yaml(configuration = YamlConfiguration(strictMode = false, yamlNamingStrategy = YamlNamingStrategy.SnakeCase))

    @Volatile
    private var configs: List<XimeConfig> = emptyList()

    fun load(context: Context) {
        val user = File(context.filesDir, "rime/xime.yaml").takeIf { it.isFile }?.readText()
        val shipped = context.assets.open("rime/xime.yaml").bufferedReader().use { it.readText() }
        configs = listOfNotNull(user, shipped).mapNotNull { text ->
            // A broken user file is logged and skipped; the shipped config still applies.
            runCatching { parse(text) }.onFailure { FileLogger.e("KeysConfigHelper", "xime.yaml unreadable", it) }.getOrNull()
        }
    }

    fun parse(text: String): XimeConfig = yaml.decodeFromString(XimeConfig.serializer(), text)

    private fun <T> style(pick: (StyleConfig) -> T?): T? = configs.firstNotNullOfOrNull { it.style?.let(pick) }

    fun getKeyboardKeyConfig(): KeyboardKeyConfig = KeyboardKeyConfig().let { d ->
        KeyboardKeyConfig(
            cornerRadius = style { it.key?.cornerRadius } ?: d.cornerRadius,
            spacingX = style { it.key?.spacingX },
            spacingY = style { it.key?.spacingY },
            spacingOverrides = style { it.key?.spacingOverrides } ?: d.spacingOverrides,
        )
    }

    fun getKeyboardShadowConfig(): KeyboardShadowConfig = KeyboardShadowConfig().let { d ->
        KeyboardShadowConfig(
            enabled = style { it.shadow?.enabled } ?: d.enabled,
            elevation = style { it.shadow?.elevation } ?: d.elevation,
            shapeRadius = style { it.shadow?.shapeRadius } ?: d.shapeRadius,
        )
    }

    fun getQwertyRows(isAsciiMode: Boolean): KeyboardRowsLayout? =
        style { it.qwerty }?.let { if (isAsciiMode) it.enLayout else it.zhLayout }

    fun getPanelLayout(section: String): PanelLayoutConfig = style { it.panels[section] } ?: PanelLayoutConfig(columns = false)

    /** A key's gestures in [section]; in English mode the "<section>_ascii" section comes first. */
    fun getGestureFor(section: String, id: String, isAsciiMode: Boolean = false): KeyboardGestureConfig? =
        (if (isAsciiMode) style { it.keys["${section}_ascii"]?.get(id) } else null) ?: style { it.keys[section]?.get(id) }

    /** The colour scheme id the style names for the light or the dark mode (the light one if dark has none). */
    fun getColorSchemeId(dark: Boolean): String? = style { it.colorScheme }?.let { (if (dark) it.dark else null) ?: it.light }

    fun getColorScheme(id: String?): ColorSchemeEntry? = configs.firstNotNullOfOrNull { it.colorSchemes?.get(id) }

    /** Every colour scheme by id, the user's file winning over the shipped one. */
    fun getColorSchemes(): Map<String, ColorSchemeEntry> = configs.asReversed().fold(emptyMap()) { all, c -> all + c.colorSchemes.orEmpty() }
}
