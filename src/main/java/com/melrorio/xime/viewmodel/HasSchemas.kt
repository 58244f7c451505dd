/*
 * Reports whether schema discovery found any schema for this view model's context.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager

internal fun SchemaLocalViewModel.hasSchemas(): Boolean {
    val discovered = SchemaManager.discoverSchemas(context)
    return discovered.isNotEmpty()
}
