/*
 * Replaces only the candidate list in the candidate state, and keeps comments, preedit and every
 * other field as they were.
 */
package com.melrorio.xime.service

internal class UpdateCandidates(
    private val router: ImeKeyRouter,
    private val candidates: List<String>
) {
    suspend fun run() {
        router.service.candidateState.value = router.service.candidateState.value.copy(candidates = candidates)
    }
}
