/*
 * Deletes a package's market directory and everything under it, returning true only if the
 * directory existed beforehand.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager

internal fun SchemaLocalViewModel.deleteMarketDir(item: LocalPackageItem): Boolean {
    val marketDir = SchemaManager.getMarketDir(context, item.packageId)
    return if (marketDir.exists()) {
        marketDir.deleteRecursively()
        true
    } else {
        false
    }
}
