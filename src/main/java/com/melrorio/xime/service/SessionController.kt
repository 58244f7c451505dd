package com.melrorio.xime.service

import com.melrorio.xime.settings.SettingsPreferences

/** Keeps the Rime session's schema name and options in step with the app. */
class SessionController(private val service: XimeInputMethodService) {
    fun updateSchemaName() {
        service.uiState.value = service.uiState.value.copy(schemaName = service.rimeEngine.getCurrentSchemaName())
    }

    fun restorePersistedSchemaOptions() {
        val schemaId = service.rimeEngine.getCurrentSchema() ?: return
        SettingsPreferences.getSchemaOptions(service, schemaId).forEach { (name, value) -> service.rimeEngine.setOption(name, value) }
    }
}
