package com.melrorio.xime.data

import android.content.Context

/** Recently used items per list (e.g. "recent_symbols"), newest first, kept in the app's preferences. */
object RecentUsageStore {
    private const val MAX_ITEMS = 40

    private fun prefs(context: Context) = context.getSharedPreferences("recent_usage", Context.MODE_PRIVATE)

    fun get(context: Context, key: String): List<String> =
        prefs(context).getString(key, null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    /** Moves [item] to the front of [key]'s list, dropping the oldest past [MAX_ITEMS]. */
    fun record(context: Context, key: String, item: String) {
        val items = (listOf(item) + get(context, key).filter { it != item }).take(MAX_ITEMS)
        prefs(context).edit().putString(key, items.joinToString("\n")).apply()
    }
}
