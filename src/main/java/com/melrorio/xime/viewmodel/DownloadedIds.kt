/*
 * Reads only the top level of the market directory, so files nested deeper are not searched.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager

/**
 * 列出 market 目录下已下载的包 ID：即其中至少含有一个文件的子目录名。
 */
internal fun SchemaLocalViewModel.downloadedIds(): Set<String> {
    val marketDir = SchemaManager.getMarketDir(context)
    if (!marketDir.exists()) return emptySet()
    // A null listing, as for an unreadable path, also gives an empty set.
    val dirs = marketDir.listFiles() ?: return emptySet()
    return dirs
        .filter { it.isDirectory }
        .filter { it.listFiles()?.any { f -> f.isFile } == true }
        .map { it.name }
        .toSet()
}
