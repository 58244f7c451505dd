/*
 * Runs the market-directory install on the IO dispatcher with the caller's pkgId as sid instead of
 * the item's packageId. It keeps the item's name, version and import-based dictionary copying.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SchemaLocalViewModel.installFromMarketDirAs(
    pkgId: String,
    item: LocalPackageItem,
): SchemaManager.InstallFromDirResult = withContext(Dispatchers.IO) {
    SchemaManager.installPackageFromMarketDir(
        context = context,
        sid = pkgId,
        name = item.displayName,
        version = item.version,
        copyDictsToUserData = !item.isImport,
    )
}
