/*
 * Removes a local package through two SchemaManager calls keyed by packageId, and only the second
 * call's outcome reaches the caller.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager

internal suspend fun SchemaLocalViewModel.deleteItem(item: LocalPackageItem): Boolean {
    // 先删除该包的方案文件
    SchemaManager.deleteSchemaFiles(context, item.packageId)
    // 再删除方案归档，返回其结果
    return SchemaManager.deleteSchemeArchive(context, item.packageId)
}
