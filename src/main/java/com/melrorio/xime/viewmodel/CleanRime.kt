/*
 * Hands the view model's context to SchemaManager.cleanRimeDir and suspends until that call
 * returns.
 */
package com.melrorio.xime.viewmodel

import com.melrorio.xime.settings.SchemaManager

internal suspend fun SchemaLocalViewModel.cleanRime() {
    SchemaManager.cleanRimeDir(context)
}
