/*
 * Runs the same SchemaManifestManager query as installedPkgs, so it shows an uninstall only when
 * called after it.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManifestManager

/**
 * 列出卸载后仍然剩下的已安装发行版包。
 */
internal suspend fun SchemaLocalViewModel.remainingPackages(): List<SchemaManifestManager.MarketPackageInfo> {
    return SchemaManifestManager.getInstalledPackages(context)
}
