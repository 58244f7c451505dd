package com.melrorio.xime.service

// Only applies the candidates if the pending English text has not changed meanwhile
internal fun ImeKeyRouter.showEnglishCompletions(
    pendingEnglish: String,
    candidates: List<String>
) {
            val current = service.candidateState.value
            if (current.pendingEnglishText == pendingEnglish) {
                // copy keeps every other field of the state and swaps in just the new candidate
                // list.
                service.candidateState.value = current.copy(candidates = candidates)
            }
        }
