/*
 * Requests English associations for pendingEnglish with argument 20, then shows them on the main
 * dispatcher.
 */
package com.melrorio.xime.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImeKeyRouter.loadEnglishCompletions(
    pendingEnglish: String
) {
    val candidates = service.predictionManager.getEnglishAssociations(pendingEnglish, 20)
    // The candidate update runs on Main, and showEnglishCompletions drops stale results.
    withContext(Dispatchers.Main) {
        showEnglishCompletions(pendingEnglish, candidates)
    }
}
