/*
 * Applies a chosen candidate. In T9 mode it records a partial segment, counts the pick, shows its
 * pinyin and asks the keyboard callback to resend input to Rime. Otherwise it resets the editing
 * caret and refreshes the UI.
 */
package com.melrorio.xime.service

internal class ApplySelectedCandidate(
    private val isT9: Boolean,
    private val selectedCandidate: String?,
    private val router: ImeKeyRouter,
    private val candidatePinyin: String?
) {
    suspend fun run() {
        if (isT9) {
            if (selectedCandidate != null) {
                // A null pinyin is stored as an empty string. A null candidate adds no segment,
                // but the selected count still increases below.
                router.service.t9PartialSegments.add(T9PartialSegment(selectedCandidate, candidatePinyin ?: ""))
            }
            val service = router.service
            service.uiState.value = service.uiState.value.copy(
                t9RightCandidateSelectedCount = service.uiState.value.t9RightCandidateSelectedCount + 1,
                t9SelectedPinyinText = candidatePinyin ?: ""
            )
            router.service.keyboardCallbacks?.onT9ForceSendToRime?.invoke()
        } else {
            router.service.editingCaretPos = -1
            router.service.editingCaretInput = ""
            router.service.updateUI()
        }
    }
}
