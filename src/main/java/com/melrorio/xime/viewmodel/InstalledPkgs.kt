/*
 * Passes the view model's context to SchemaManifestManager.getInstalledPackages and returns its
 * list unchanged.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManifestManager

/** 已安装的发行版包列表（数据源为 SchemaManifestManager）。 */
internal suspend fun SchemaLocalViewModel.installedPkgs(): List<SchemaManifestManager.MarketPackageInfo> {
    return SchemaManifestManager.getInstalledPackages(context)
}
