package com.melrorio.xime.service

import android.content.Context
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.SettingsPreferences
import java.io.File

/** Applies the app's schema settings to Rime's schema files; Rime reads them at its next deploy. */
class SchemaController(private val service: Context) {
    fun applyPageSizeSetting(schemaId: String) {
        val size = SettingsPreferences.getCandidatePageSize(service)
        val file = File(SchemaManager.getRimeDir(service), "$schemaId.custom.yaml")
        // A custom file the user brought is left alone; only the app's own one is rewritten.
        if (size <= 0 || (file.exists() && !file.readText().startsWith(MARKER))) return
        file.parentFile?.mkdirs()
        file.writeText("$MARKER\npatch:\n  \"menu/page_size\": $size\n")
    }

    private companion object {
        const val MARKER = "# page size set by the app"
    }
}
