package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.xime.service.CandidateState
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.settings.KeysConfigHelper
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * The handwriting main page: what the pad reads goes to the candidate bar (the characters written before
 * the current one, then each reading of the current one), where a tap commits it; a character settled
 * early goes straight in.
 */
@Composable
fun HandwritingPage(service: XimeInputMethodService, palette: KeyboardPalette) {
    HandwritingKeyboardLayout(
        onKeyPress = service.router::handleKeyPress,
        onRecognition = { segments ->
            val head = segments.dropLast(1).joinToString("") { it.candidates.first().char }
            service.candidateState.value = CandidateState(candidates = segments.last().candidates.map { head + it.char })
        },
        onSegmentSettled = service::commitText,
        onUndoActive = service.router::resetInput,
        keyTextColor = palette.keyTextColor,
        keyBackgroundColor = palette.keyBackgroundColor,
        specialKeyBackgroundColor = palette.specialKeyBackgroundColor,
        modifier = Modifier.height(PAGE_HEIGHT),
        clearSignal = clearedCandidates(service),
        specialKeyTextColor = palette.specialKeyTextColor,
    )
}

/** 手写找字: the characters read from the pad go to the candidate bar; 返回 goes back to the page before. */
@Composable
fun HandwritingLookupPage(service: XimeInputMethodService, palette: KeyboardPalette) {
    val ui by service.uiState.collectAsState()
    val shadow = KeysConfigHelper.getKeyboardShadowConfig()
    HandwritingLookupKeyboard(
        keyTextColor = palette.keyTextColor,
        specialKeyBgColor = palette.specialKeyBackgroundColor,
        specialKeyTextColor = palette.specialKeyTextColor,
        keyboardBgColor = palette.keyboardBackgroundColor,
        shadowEnabled = shadow.enabled,
        shadowElevation = shadow.elevation.dp,
        shadowShapeRadius = shadow.shapeRadius.dp,
        uiState = ui,
        onKeyPress = service.router::handleKeyPress,
        onButtonFeedback = null,
        onCandidates = { found -> service.candidateState.value = CandidateState(candidates = found.map { it.char }) },
        onExit = service.keyboardViewModel::back,
        clearSignal = clearedCandidates(service),
        modifier = Modifier.height(PAGE_HEIGHT),
        keyCornerRadius = LocalKeyCornerRadius.current,
    )
}

/** Counts the times the candidate bar empties (a pick committed, the input reset): each one clears the pad. */
@Composable
private fun clearedCandidates(service: XimeInputMethodService): Int {
    val count = remember { mutableIntStateOf(0) }
    LaunchedEffect(service) {
        service.candidateState.map { it.candidates.isEmpty() }.distinctUntilChanged().drop(1)
            .collect { empty -> if (empty) count.intValue++ }
    }
    return count.intValue
}
