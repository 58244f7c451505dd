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

    fun isPluginEnabled(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean("plugin_enabled_$id", false)

    fun setPluginEnabled(ctx: Context, id: String, enabled: Boolean) = prefs(ctx).edit().putBoolean("plugin_enabled_$id", enabled).apply()
}
