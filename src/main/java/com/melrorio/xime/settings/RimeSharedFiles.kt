/*
 * Lists top-level files under the rime asset folder that count as shared configuration, skipping
 * directories, hidden entries and schema, dictionary and custom yaml.
 */
package com.melrorio.xime.settings

import android.content.Context

object RimeSharedFiles {
    private const val ASSETS_RIME_DIR = "rime"

    fun names(context: Context): Set<String> {
        // If the folder is missing, list returns null and the result is empty.
        val entries = context.assets.list(ASSETS_RIME_DIR) ?: return emptySet()
        return entries
            .filter { entry ->
                // An entry with children in the asset tree is treated as a directory.
                val childNames = context.assets.list("$ASSETS_RIME_DIR/$entry").orEmpty()
                isSharedEntry(entry, childNames.isNotEmpty())
            }
            .toSet()
    }

    /**
     * Exclusions run before the extension test, so luna.schema.yaml fails though it ends in .yaml,
     * while default.yaml passes.
     */
    internal fun isSharedEntry(name: String, isDirectory: Boolean): Boolean {
        return !isDirectory &&
            !name.startsWith(".") &&
            !name.endsWith(".schema.yaml") &&
            !name.endsWith(".dict.yaml") &&
            !name.endsWith(".custom.yaml") &&
            (name.endsWith(".yaml") ||
                name.endsWith(".yml") ||
                name.endsWith(".txt"))
    }
}
