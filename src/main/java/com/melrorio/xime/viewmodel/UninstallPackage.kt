/*
 * Uninstalls a package through the manifest manager on the IO dispatcher and returns its success
 * flag. Any exception is logged and reported as false.
 */
package com.melrorio.xime.viewmodel

import android.util.Log
import com.melrorio.xime.settings.SchemaManifestManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SchemaLocalViewModel.uninstallPackage(sid: String): Boolean =
    withContext(Dispatchers.IO) {
        try {
            // If this refresh throws, the uninstall is skipped and the function returns false.
            SchemaManifestManager.refreshBuiltinManifest(context)
            val result = SchemaManifestManager.uninstallWithManifest(context, sid)
            result.success
        } catch (e: Exception) {
            Log.e("SchemaLocalViewModel", "uninstall $sid failed", e)
            false
        }
    }
