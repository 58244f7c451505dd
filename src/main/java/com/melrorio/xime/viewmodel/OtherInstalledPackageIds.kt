/*
 * Lists the ids of installed packages from the manifest on the IO dispatcher, leaving out the
 * given item's id. Duplicate ids in the manifest are kept.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManifestManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SchemaLocalViewModel.otherInstalledPackageIds(item: LocalPackageItem): List<String> =
    withContext(Dispatchers.IO) {
        SchemaManifestManager.getInstalledPackages(context)
            .map { it.packageId }
            .filter { it != item.packageId }
    }
