package com.melrorio.xime.settings

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/**
 * Treats Macau's `zh-MO` locale as Hong Kong Chinese (`zh-HK`).
 */
object AppLocale {

    /** Current system locale list with MO mapped to HK. */
    fun currentLocales(): LocaleList {
        return normalizeLocales(Resources.getSystem().configuration.locales)
    }

    /** True if the primary locale is Hong Kong Traditional Chinese. */
    val isHongKong: Boolean
        get() = currentLocales().let { list ->
            list.size() > 0 && list[0].let { it.language == "zh" && it.country.equals("HK", ignoreCase = true) }
        }

    /**
     * Returns a ContextWrapper whose `resources` use the current system
     * locale list, with Macau (`zh-MO`) remapped to Hong Kong (`zh-HK`).
     */
    fun wrap(base: Context): Context =
        ContextWrapper(base.createConfigurationContext(localeOverrideConfig()))

    /** Configuration that drives [wrap]. */
    internal fun localeOverrideConfig(locales: LocaleList = currentLocales()): Configuration =
        Configuration().also { cfg ->
            cfg.setLocales(locales)
        }

    /** Maps `zh-MO` to `zh-HK`; any other locale is returned unchanged. */
    fun normalize(locale: Locale): Locale =
        if (locale.language == "zh" && locale.country.equals("MO", ignoreCase = true)) {
            // Only the language and region survive here, so a script, variant or extension on the
            // `zh-MO` locale is dropped.
            Locale.forLanguageTag("zh-HK")
        } else {
            locale
        }

    private fun normalizeLocales(list: LocaleList): LocaleList {
        // Mapping in place keeps each locale's position, so the user's preference order is
        // unchanged.
        val normalized = MutableList(list.size()) { i -> normalize(list[i]) }
        // Returning the original list when no entry changed avoids allocating a new LocaleList;
        // the index-by-index check also keeps the order.
        return if (normalized.indices.all { normalized[it] == list[it] }) {
            list
        } else {
            // A list holding both zh-MO and zh-HK would now repeat zh-HK, which LocaleList rejects
            // on older Android versions.
            LocaleList(*normalized.distinct().toTypedArray())
        }
    }
}
