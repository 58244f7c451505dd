/*
 * Lists the package ids of the installed manifests, read on the IO dispatcher, leaving out one
 * item's own id.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManifestManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends off the calling thread; ids repeated in the manifests are kept as they are.
 */
private suspend fun SchemaLocalViewModel.installedPackageIdsExcept(item: LocalPackageItem): List<String> =
    withContext(Dispatchers.IO) {
        // Same as otherInstalledPackageIds: installed ids other than item.packageId, order
        // kept.
        SchemaManifestManager.getInstalledPackages(context)
            .map { it.packageId }
            .filter { it != item.packageId }
    }
