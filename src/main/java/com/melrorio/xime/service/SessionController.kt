package com.melrorio.xime.service

import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.keyboard.isHandwritingSchema

/** Keeps the Rime session's schema name and options in step with the app. */
class SessionController(private val service: XimeInputMethodService) {
    /** The schema's name on the space key; the stroke schema also brings its own page, the others the letters. */
    fun updateSchemaName() {
        service.uiState.value = service.uiState.value.copy(schemaName = service.rimeEngine.getCurrentSchemaName())
        val main = if (service.rimeEngine.getCurrentSchema() == "stroke") MainType.STROKE else MainType.FULL
        val page = service.keyboardViewModel.page.value
        // The handwriting page stays while handwriting is the chosen schema; another schema brings its own page.
        val pages = listOf(MainType.FULL, MainType.STROKE) +
            listOfNotNull(MainType.HANDWRITING.takeUnless { isHandwritingSchema(SettingsPreferences.getCurrentSchema(service)) })
        if (page is KeyboardPage.Main && page.type != main && page.type in pages) {
            service.keyboardViewModel.switchMain(main)
        }
    }

    fun restorePersistedSchemaOptions() {
        val schemaId = service.rimeEngine.getCurrentSchema() ?: return
        SettingsPreferences.getSchemaOptions(service, schemaId).forEach { (name, value) -> service.rimeEngine.setOption(name, value) }
    }
}
