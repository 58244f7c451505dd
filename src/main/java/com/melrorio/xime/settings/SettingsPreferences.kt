package com.melrorio.xime.settings

import android.content.Context
import android.content.SharedPreferences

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

    /** Whether voice input is on: holding the space key then starts it. */
    fun isSttEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("stt_enabled", true)

    /** The ids of the keyboard's own toolbar buttons that are shown, in their order. */
    fun getToolbarButtons(ctx: Context): List<String> =
        (prefs(ctx).getString("toolbar_buttons", null) ?: "clipboard,emoji,symbol,edit,schema,menu,hide").split(',').filter { it.isNotEmpty() }

    fun setToolbarButtons(ctx: Context, ids: List<String>) = prefs(ctx).edit().putString("toolbar_buttons", ids.joinToString(",")).apply()
}
