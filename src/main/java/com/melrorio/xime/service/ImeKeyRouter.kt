/*
 * Each key goes down one ordered chain of checks in handleKeyPress: named keys are matched first,
 * space and enter reach Rime only while it composes, then the calculator's claim, then single
 * characters. The pending English word lives only in the service's candidateState, so typeChar,
 * delete, endEnglishWord and selectCandidate all change it by copying that state. Candidate taps
 * are resolved in the order clipboard, Rime, calculator, English word, other; resetInput clears
 * Rime, the calculator and the whole candidate state together.
 */
package com.melrorio.xime.service

import androidx.lifecycle.lifecycleScope
import com.melrorio.xime.calculator.CalculatorRouteResult
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.keyboard.PanelType
import com.melrorio.xime.pet.PetTapSignal
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.viewmodel.ShiftMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Routes the keyboard's keys and candidate picks: to Rime while it composes or takes the key, to the
 * calculator for arithmetic, and straight into the field otherwise (English words get completions).
 * Shift, Chinese/English and page keys change the keyboard itself.
 */
class ImeKeyRouter(val service: XimeInputMethodService) {
    /**
     * A getter, so each use reads the service's lifecycle scope; coroutines launched through it
     * end with the service's lifecycle.
     */
    private val scope get() = service.lifecycleScope
    /**
     * Read from candidateState on every access, so right after setPendingEnglish or endEnglishWord
     * the next read already sees the new word.
     */
    private val pendingEnglish get() = service.candidateState.value.pendingEnglishText

    fun handleKeyPress(key: String) {
        PetTapSignal.listener?.invoke()
        val rime = service.rimeEngine
        val composing = rime.isComposing()
        // The calculator only sees single characters typed outside a composition; every other key
        // gets NotHandled, so the Handled branch below can't fire for it.
        val routed = if (!composing && key.length == 1) service.calculatorEngine.route(key) else CalculatorRouteResult.NotHandled
        // Captured once; the shift keys' names are longer than one character, so the one-character
        // reset below never changes the mode they toggle from.
        val shift = service.uiState.value.shiftMode
        // A single shift lasts for one character.
        if (key.length == 1 && shift == ShiftMode.SINGLE) setShift(ShiftMode.OFF)
        val pages = service.keyboardViewModel
        // Order matters: a longer key string that matched none of the named keys falls through to
        // the last branch and is committed as text.
        when {
            key == "show_ime_picker" -> ShowImePickerJob(this).run()
            // The handwriting page's ABC: back to the letters of Rime's schema.
            key == "ime_switch" -> rime.getCurrentSchema()?.let(service::switchSchema)
            key == "shift_single" -> setShift(if (shift == ShiftMode.OFF) ShiftMode.SINGLE else ShiftMode.OFF)
            key == "shift_caps" -> setShift(if (shift == ShiftMode.CAPS) ShiftMode.OFF else ShiftMode.CAPS)
            key == "mode_change" -> toggleAsciiMode()
            key == "number" || key == "mode_change_number" -> pages.openPanel(PanelType.NUMBER)
            key == "mode_change_common_symbol" -> pages.openPanel(PanelType.COMMON_SYMBOL)
            key == "symbol" -> pages.openOverlay(OverlayRoute.Symbol)
            key == "emoji" -> pages.openOverlay(OverlayRoute.Emoji)
            key == "abc" -> pages.back()
            key == "clear_composition" -> resetInput()
            // The field's text is read in a coroutine, then that many characters before the cursor
            // are deleted.
            key == "clear" -> scope.launch { deleteInputFieldText(ReadInputFieldText(this@ImeKeyRouter).read()) }
            key == "delete" -> delete(composing)
            composing && key == "space" -> rimeKey(RimeEngine.KEY_SPACE)
            composing && key == "enter" -> rimeKey(RimeEngine.KEY_RETURN)
            // Outside a composition, space and enter first close any English word or calculator
            // expression, then act on the field.
            key == "space" -> endEnglishWord { CommitSpaceJob(this).run() }
            key == "enter" -> endEnglishWord { service.sendEnter() }
            routed is CalculatorRouteResult.Handled -> {
                CommitRouteResultJob(this, routed).run()
                UpdateCalculatorCandidatesJob(this).run()
            }
            key.length == 1 -> typeChar(key)
            else -> endEnglishWord { commitKeyText(key) }
        }
    }

    private fun setShift(mode: ShiftMode) {
        service.uiState.value = service.uiState.value.copy(shiftMode = mode)
    }

    /** Chinese and English: Rime's ascii mode, which the letter page follows. */
    private fun toggleAsciiMode() {
        // The new value comes from Rime's current option, not from uiState, and uiState is then
        // set to match it.
        val ascii = !service.rimeEngine.getOption("ascii_mode")
        service.rimeEngine.setOption("ascii_mode", ascii)
        service.uiState.value = service.uiState.value.copy(isAsciiMode = ascii)
        service.updateUI()
    }

    private fun typeChar(key: String) {
        // Rime gets the key's first code point, e.g. 97 for "a"; if Rime takes it, any pending
        // English word or sum is ended before Rime's commit goes out.
        val result = service.rimeEngine.processKey(key.codePointAt(0))
        if (result.handled) {
            endEnglishWord { CommitRimeResultJob(this, result).run() }
            service.updateUI()
        } else if (key[0].isLetter() && key[0].code < 128) {
            commitChar(key)
            predictEnglish(pendingEnglish + key)
        } else if (pendingEnglish.isNotEmpty()) {
            service.predictionManager.learn(pendingEnglish)
            ClearCandidatesJob(this, key).run()
            setPendingEnglish("")
        } else {
            commitChar(key)
        }
    }

    /** A key that ends an English word or a sum: the word is learned, and completions or the sum's value go away. */
    private fun endEnglishWord(commit: () -> Unit) {
        // The word is learned before the state is cleared; the clearing runs when a word is
        // pending or a sum is active, and commit runs last in every case.
        if (pendingEnglish.isNotEmpty()) service.predictionManager.learn(pendingEnglish)
        if (pendingEnglish.isNotEmpty() || service.calculatorEngine.isActive) {
            service.calculatorEngine.reset()
            service.candidateState.value = service.candidateState.value.copy(
                candidates = emptyList(), comments = emptyList(), pendingEnglishText = "",
            )
        }
        commit()
    }

    private fun delete(composing: Boolean) {
        // calculatorEngine.backspace() runs on every delete outside a composition, since the when
        // evaluates it as a condition; the English word is only touched when it returns false.
        when {
            composing -> rimeKey(RimeEngine.KEY_BACKSPACE)
            service.calculatorEngine.backspace() -> {
                service.deleteBeforeCursor()
                if (service.calculatorEngine.isActive) UpdateCalculatorCandidatesJob(this).run()
                else scope.launch { UpdateCandidates(this@ImeKeyRouter, emptyList()).run() }
            }
            pendingEnglish.isNotEmpty() -> {
                service.deleteBeforeCursor()
                // With pending "cat" the rest "ca" is predicted again; with pending "c" the rest
                // is empty, so endEnglishWord, still seeing "c", learns it and clears the bar.
                val rest = pendingEnglish.dropLast(1)
                if (rest.isEmpty()) endEnglishWord {} else predictEnglish(rest)
            }
            else -> service.deleteBeforeCursor()
        }
    }

    /**
     * Sends a Rime keycode, commits whatever Rime produced, then redraws the bar from Rime's new
     * state.
     */
    private fun rimeKey(keycode: Int) {
        CommitRimeResultJob(this, service.rimeEngine.processKey(keycode)).run()
        service.updateUI()
    }

    /**
     * The calculator's result is the only candidate, or none when result() is null;
     * selectCandidate commits it with a leading "=".
     */
    fun updateCalculatorCandidates() {
        service.candidateState.value = service.candidateState.value.copy(
            candidates = listOfNotNull(service.calculatorEngine.result()), comments = emptyList(),
        )
    }

    private fun setPendingEnglish(text: String) {
        service.candidateState.value = service.candidateState.value.copy(pendingEnglishText = text)
    }

    /**
     * The pending word is set first; the IO lookup then hands results back, and
     * showEnglishCompletions drops them if the word changed meanwhile.
     */
    private fun predictEnglish(pending: String) {
        setPendingEnglish(pending)
        scope.launch(Dispatchers.IO) { loadEnglishCompletions(pending) }
    }

    /** A tap on the candidate bar's [index]th candidate. */
    fun selectCandidate(index: Int) {
        val state = service.candidateState.value
        // An index past the bar's list is ignored, e.g. a hardware digit 9 on a page of five
        // candidates.
        val text = state.candidates.getOrNull(index) ?: return
        when {
            // Clipboard items are matched by the tapped index in recentClipboardItemsState, not by
            // the shown text.
            state.isShowingRecentClipboard -> service.recentClipboardItemsState.value.getOrNull(index)?.let { item ->
                service.commitText(item.text)
                service.dismissInlineSuggestions()
                scope.launch { service.clipboardManager.markConsumed(item.id) }
            }
            service.rimeEngine.isComposing() -> {
                // A candidate a plugin put or renamed in the bar goes in as shown; Rime's own are picked in Rime.
                val engineIndex = service.candidateEngineIndices.let { if (it == null) index else it[index] }
                val engineText = engineIndex?.let { service.rimeEngine.getMenuState().candidates.getOrNull(it) }
                if (engineText != text) {
                    CommitCommittedJob(this, text).run()
                    resetInput()
                    return
                }
                // Reached only with a non-null engineIndex, because a null index gives null
                // engineText, which never equals text.
                CommitRimeResultJob(this, service.rimeEngine.selectCandidateOnPage(engineIndex)).run()
                scope.launch { ApplySelectedCandidate(false, text, this@ImeKeyRouter, state.comments.getOrNull(index)).run() }
            }
            service.calculatorEngine.isActive -> {
                service.calculatorEngine.reset()
                // The result goes in after "=", so a result of "42" is committed as "=42".
                CommitCommittedJob(this, "=$text").run()
                scope.launch { UpdateCandidates(this@ImeKeyRouter, emptyList()).run() }
            }
            state.pendingEnglishText.isNotEmpty() -> scope.launch {
                // Taken from the state captured at tap time, so the word is the one shown when the
                // candidate was tapped.
                val pending = state.pendingEnglishText
                val removed = RemovePendingEnglish(this@ImeKeyRouter, pending).remove()
                // If RemovePendingEnglish reports the typed prefix removed, the whole word goes
                // in; otherwise only its rest: pending "hel" with "hello" commits "lo".
                CommitAssociation(this@ImeKeyRouter, if (removed) text else text.removePrefix(pending)).run()
                service.predictionManager.learn(text)
                // The picked word becomes the new pending word, so its own completions follow.
                predictEnglish(text)
            }
            // Candidates that no engine owns (the handwriting pads') go in as shown.
            else -> {
                service.commitText(text)
                resetInput()
            }
        }
    }

    /** A pick on the expanded candidate page, by the candidate's index among all of them. */
    fun selectGlobalCandidate(index: Int) {
        // Rime selects on the caller's thread; only the commit and the refresh run in the
        // coroutine.
        val result = service.rimeEngine.selectCandidate(index)
        scope.launch {
            if (result.committedText.isNotEmpty()) CommitGlobalCandidate(this@ImeKeyRouter, result.committedText).run()
            RefreshAfterGlobalSelect(this@ImeKeyRouter).run()
        }
    }

    fun pageUp() {
        // Rime turns the page at once; the refresh of the bar is launched afterwards.
        service.rimeEngine.processKey(RimeEngine.KEY_PAGE_UP)
        scope.launch { PageUpRefresh(this@ImeKeyRouter).run() }
    }

    fun pageDown() {
        service.rimeEngine.processKey(RimeEngine.KEY_PAGE_DOWN)
        scope.launch { PageDownRefresh(this@ImeKeyRouter).run() }
    }

    /** Removes a learned word from Rime's user dictionary, by its index on the page. */
    fun deleteCandidate(index: Int) {
        // The bar is updated only when Rime reports that the word was deleted.
        if (service.rimeEngine.deleteCandidateOnPage(index)) DeleteCandidateUpdate(this).run()
    }

    fun deleteGlobalCandidate(index: Int) {
        if (service.rimeEngine.deleteCandidate(index)) DeleteCandidateGlobalUpdate(this).run()
    }

    /** Drops the composition, the calculator's expression and the pending English word. */
    fun resetInput() {
        service.rimeEngine.clearComposition()
        service.calculatorEngine.reset()
        // A fresh CandidateState also drops pendingEnglishText, isExpanded and any clipboard
        // suggestions.
        service.candidateState.value = CandidateState()
    }
}
