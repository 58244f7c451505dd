package com.melrorio.xime.settings

import android.content.Context
import android.content.SharedPreferences
import com.melrorio.xime.ui.keyboard.KeyboardSize

/** The app's settings, kept in one SharedPreferences file that the keyboard and the settings app share. */
object SettingsPreferences {
    const val PREFS_NAME = "xime_settings"
    const val DEFAULT_SCHEMA = "luna_pinyin"

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getCurrentSchema(ctx: Context): String = prefs(ctx).getString("current_schema", DEFAULT_SCHEMA) ?: DEFAULT_SCHEMA

    fun setCurrentSchema(ctx: Context, schemaId: String) = prefs(ctx).edit().putString("current_schema", schemaId).apply()

    fun isSingleAssociationMode(ctx: Context): Boolean = prefs(ctx).getBoolean("single_association_mode", false)

    /** Candidates per page; 0 keeps the schema's own page size. */
    fun getCandidatePageSize(ctx: Context): Int = prefs(ctx).getInt("candidate_page_size", 0)

    /** Rime options (e.g. simplification) chosen for [schemaId], as name to value. */
    fun getSchemaOptions(ctx: Context, schemaId: String): Map<String, Boolean> =
        prefs(ctx).getStringSet("schema_options_$schemaId", emptySet()).orEmpty()
            .associate { it.substringBefore('=') to (it.substringAfter('=') == "1") }

    val CLIPBOARD_IMAGE_MAX_MB_RANGE = 1..20

    fun isClipboardImageCaptureEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("clipboard_image_capture", true)

    fun setClipboardImageCaptureEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("clipboard_image_capture", enabled).apply()

    fun isClipboardSensitiveCaptureEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("clipboard_sensitive_capture", false)

    fun setClipboardSensitiveCaptureEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("clipboard_sensitive_capture", enabled).apply()

    fun getClipboardImageMaxMb(ctx: Context): Int = prefs(ctx).getInt("clipboard_image_max_mb", 10)

    fun setClipboardImageMaxMb(ctx: Context, mb: Int) = prefs(ctx).edit().putInt("clipboard_image_max_mb", mb).apply()

    fun isClipboardSyncEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("clipboard_sync", false)

    fun setClipboardSyncEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("clipboard_sync", enabled).apply()

    fun getClipboardSyncPluginId(ctx: Context): String? = prefs(ctx).getString("clipboard_sync_plugin_id", null)

    fun setClipboardSyncPluginId(ctx: Context, pluginId: String) = prefs(ctx).edit().putString("clipboard_sync_plugin_id", pluginId).apply()

    fun isPluginEnabled(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean("plugin_enabled_$id", false)

    fun setPluginEnabled(ctx: Context, id: String, enabled: Boolean) = prefs(ctx).edit().putBoolean("plugin_enabled_$id", enabled).apply()

    fun setSingleAssociationMode(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("single_association_mode", enabled).apply()

    fun setCandidatePageSize(ctx: Context, size: Int) = prefs(ctx).edit().putInt("candidate_page_size", size).apply()

    /** Split letter keyboard in landscape. */
    fun isSplitLayoutEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("split_layout", true)

    fun setSplitLayoutEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("split_layout", enabled).apply()

    fun isKeySoundEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("key_sound", false)

    fun setKeySoundEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("key_sound", enabled).apply()

    fun isKeyVibrationEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("key_vibration", true)

    fun setKeyVibrationEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("key_vibration", enabled).apply()

    /** Key-tap coordinate log (files/logs/key_tap.jsonl) that the correction model is trained on. */
    fun isKeyTapLogEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("key_tap_log", false)

    fun setKeyTapLogEnabled(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("key_tap_log", enabled).apply()

    /** The market's base addresses (mirrors, tried in order), e.g. the market stand-in's address (README). */
    fun getMarketBaseUrls(ctx: Context): List<String> =
        prefs(ctx).getString("market_base_url", "").orEmpty().split(',', ' ', '\n').filter { it.isNotBlank() }.map { it.trimEnd('/') }

    fun setMarketBaseUrl(ctx: Context, urls: String) = prefs(ctx).edit().putString("market_base_url", urls).apply()

    /** Whether voice input is on: holding the space key then starts it. */
    fun isSttEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("stt_enabled", true)

    /** The ids of the keyboard's own toolbar buttons that are shown, in their order. */
    fun getToolbarButtons(ctx: Context): List<String> =
        (prefs(ctx).getString("toolbar_buttons", null) ?: "clipboard,emoji,symbol,edit,schema,menu,hide").split(',').filter { it.isNotEmpty() }

    fun setToolbarButtons(ctx: Context, ids: List<String>) = prefs(ctx).edit().putString("toolbar_buttons", ids.joinToString(",")).apply()

    fun getLastBackupAt(ctx: Context): Long = prefs(ctx).getLong("last_backup_at", 0)

    fun setLastBackupAt(ctx: Context, at: Long) = prefs(ctx).edit().putLong("last_backup_at", at).apply()

    fun getLastBackupError(ctx: Context): String? = prefs(ctx).getString("last_backup_error", null)

    fun setLastBackupError(ctx: Context, error: String?) = prefs(ctx).edit().putString("last_backup_error", error).apply()

    fun getLastRimeSyncAt(ctx: Context): Long = prefs(ctx).getLong("last_rime_sync_at", 0)

    fun setLastRimeSyncAt(ctx: Context, at: Long) = prefs(ctx).edit().putLong("last_rime_sync_at", at).apply()

    fun getLastSyncError(ctx: Context): String? = prefs(ctx).getString("last_sync_error", null)

    fun setLastSyncError(ctx: Context, error: String?) = prefs(ctx).edit().putString("last_sync_error", error).apply()

    /** The speech plugin that voice input uses while the local engine is not chosen. */
    fun getSttOnlinePluginId(ctx: Context): String? = prefs(ctx).getString("stt_online_plugin_id", null)

    fun setSttOnlinePluginId(ctx: Context, pluginId: String) = prefs(ctx).edit().putString("stt_online_plugin_id", pluginId).apply()

    /** Voice input on the device's offline model rather than an online speech plugin. */
    fun isSttUseLocal(ctx: Context): Boolean = prefs(ctx).getBoolean("stt_use_local", true)

    fun setSttUseLocal(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("stt_use_local", enabled).apply()

    /** The offline speech model stays loaded after voice input ends. */
    fun isAsrKeepEngineLoaded(ctx: Context): Boolean = prefs(ctx).getBoolean("asr_keep_engine_loaded", false)

    fun setAsrKeepEngineLoaded(ctx: Context, enabled: Boolean) = prefs(ctx).edit().putBoolean("asr_keep_engine_loaded", enabled).apply()

    /** The keyboard colour scheme picked on the theme page; null leaves xime.yaml's choice. */
    fun getKeyboardColorScheme(ctx: Context): String? = prefs(ctx).getString("keyboard_color_scheme", null)

    fun setKeyboardColorScheme(ctx: Context, id: String) = prefs(ctx).edit().putString("keyboard_color_scheme", id).apply()

    /** The number panel keeps its back key at the left column's bottom. */
    fun isBackKeyOnLeft(ctx: Context): Boolean = prefs(ctx).getBoolean("back_key_on_left", false)

    /** The keyboard's size chosen in the resize overlay. */
    fun getKeyboardSize(ctx: Context): KeyboardSize = KeyboardSize(
        prefs(ctx).getInt("keyboard_height_dp", KeyboardSize().heightDp), prefs(ctx).getInt("keyboard_bottom_padding_dp", 0),
        prefs(ctx).getInt("keyboard_margin_start_dp", 0), prefs(ctx).getInt("keyboard_margin_end_dp", 0),
    )

    fun setKeyboardSize(ctx: Context, size: KeyboardSize) = prefs(ctx).edit()
        .putInt("keyboard_height_dp", size.heightDp).putInt("keyboard_bottom_padding_dp", size.bottomPaddingDp)
        .putInt("keyboard_margin_start_dp", size.marginStartDp).putInt("keyboard_margin_end_dp", size.marginEndDp).apply()
}
