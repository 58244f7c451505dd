/*
 * Restores the saved input schema at engine start, trying four cases in order: handwriting, a
 * listed schema, a compiled but unlisted one, then the first available as fallback. After
 * whichever case applies, it refreshes the schema name, restores saved schema options and redraws
 * the UI.
 */
package com.melrorio.xime.service

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.keyboard.isHandwritingSchema
import com.melrorio.xime.util.FileLogger

internal fun XimeInputMethodService.initRimeEngine() {
        // 切换到保存的方案
        val savedSchema = SettingsPreferences.getCurrentSchema(this) 
        val availableSchemas = rimeEngine.getAvailableSchemas()
        val currentSchema = rimeEngine.getCurrentSchema()
        android.util.Log.d("XimeInputMethodService", "initRimeEngine: currentSchema=$currentSchema, savedSchema=$savedSchema, availableSchemas=${availableSchemas.joinToString()}")

        // Handwriting is checked first, and this branch never calls switchSchema; only the
        // keyboard page may change.
        if (isHandwritingSchema(savedSchema)) {
            // 手写方案：不向 Rime 切方案（保持当前可用输入法），仅切到手写页
            android.util.Log.d("XimeInputMethodService", "initRimeEngine: savedSchema is handwriting, keeping current Rime schema")
            val hwDir = com.melrorio.xime.model.ModelStorage.getModelDir(this, "ochwpro")
            com.melrorio.xime.model.ModelStorage.migrateLegacyForModel(this, "ochwpro")
            // The model counts as ready only when both ochwpro.onnx and char_index.json exist in
            // hwDir after the migration call.
            val ready = java.io.File(hwDir, "ochwpro.onnx").exists() &&
                java.io.File(hwDir, "char_index.json").exists()
            if (ready) {
                val page = keyboardViewModel.page.value
                // switchMain is skipped when the page is already the handwriting main page.
                if (!(page is com.melrorio.xime.keyboard.KeyboardPage.Main &&
                        page.type == com.melrorio.xime.keyboard.MainType.HANDWRITING)) {
                    keyboardViewModel.switchMain(com.melrorio.xime.keyboard.MainType.HANDWRITING)
                }
            } else {
                // Without the model the current keyboard stays and a long toast is shown.
                FileLogger.w("XimeInputMethodService", "initRimeEngine: handwriting model missing, keep full keyboard")
                android.widget.Toast.makeText(this, tr(R.string.s_qingxianxiazaishouxiemoxing), android.widget.Toast.LENGTH_LONG).show()
            }
        } else if (availableSchemas.contains(savedSchema)) {
            android.util.Log.d("XimeInputMethodService", "initRimeEngine: Switching to saved schema: $savedSchema")
            // Page size is applied before switchSchema here and in the next two cases.
            schemaController.applyPageSizeSetting(savedSchema)
            rimeEngine.switchSchema(savedSchema)
        } else if (SchemaManager.isSchemaCompiled(this, savedSchema)) {
            // A compiled schema is switched to even when getAvailableSchemas leaves it out.
            android.util.Log.d("XimeInputMethodService", "initRimeEngine: Schema compiled but not in get_schema_list, switching anyway")
            schemaController.applyPageSizeSetting(savedSchema)
            rimeEngine.switchSchema(savedSchema)
        } else if (availableSchemas.isNotEmpty()) {
            val fallback = availableSchemas.first()
            android.util.Log.d("XimeInputMethodService", "initRimeEngine: savedSchema '$savedSchema' not available, falling back to '$fallback'")
            schemaController.applyPageSizeSetting(fallback)
            rimeEngine.switchSchema(fallback)
            // Only the fallback is written back to settings; if no schemas are available, nothing
            // is switched or saved.
            SettingsPreferences.setCurrentSchema(this, fallback)
        }
        sessionController.updateSchemaName()
        sessionController.restorePersistedSchemaOptions()
        updateUI()
        android.util.Log.d("XimeInputMethodService", "initRimeEngine: Rime engine initialized successfully")
    }
