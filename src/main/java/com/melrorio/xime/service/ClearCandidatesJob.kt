/*
 * Commits the stored key text, then clears the candidate list and display text.
 */
package com.melrorio.xime.service

/** 提交按键文本，然后清空候选词和显示文本 */
class ClearCandidatesJob(private val router: ImeKeyRouter, private val finalKey: String) {
    fun run() {
        router.service.commitText(finalKey)
        // copy replaces only these two fields and keeps every other field of the current state.
        router.service.candidateState.value = router.service.candidateState.value.copy(
            candidates = emptyList(), displayText = ""
        )
    }
}
