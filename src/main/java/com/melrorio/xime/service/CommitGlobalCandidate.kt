/*
 * Commits a global candidate's text, then empties the candidates, comments, preedit, raw input and
 * global lists and clears the predicting, show-more and expanded flags, leaving an empty candidate
 * state.
 */
package com.melrorio.xime.service

internal class CommitGlobalCandidate(
    private val router: ImeKeyRouter,
    private val committedText: String
) {
    suspend fun run() {
        // Text is committed before the reset; fields not listed below keep their values.
        router.service.commitText(committedText)
        // 提交后清空候选、编码与全局候选状态
        router.service.candidateState.value = router.service.candidateState.value.copy(
            candidates = emptyList(),
            comments = emptyList(),
            preedit = "",
            rawInput = "",
            hasCandidates = false,
            isPredicting = false,
            showMore = false,
            isExpanded = false,
            globalCandidates = emptyList(),
            globalComments = emptyList()
        )
    }
}
