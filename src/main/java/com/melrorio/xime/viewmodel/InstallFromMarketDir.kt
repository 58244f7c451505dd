/*
 * Installs a local package from its market directory on the IO dispatcher, copying dictionaries to
 * user data only when the item is not an import.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SchemaLocalViewModel.installFromMarketDir(item: LocalPackageItem): SchemaManager.InstallFromDirResult = withContext(Dispatchers.IO) {
    SchemaManager.installPackageFromMarketDir(
        context = context,
        sid = item.packageId,
        name = item.displayName,
        version = item.version,
        copyDictsToUserData = !item.isImport,
    )
}
