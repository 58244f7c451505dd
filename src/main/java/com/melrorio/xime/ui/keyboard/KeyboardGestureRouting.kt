package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.util.FileLogger
import com.melrorio.xime.viewmodel.KeyboardUiState
import com.melrorio.xime.viewmodel.KeyboardViewModel

/**
 * Decision helpers for the keyboard overlay's gesture taps.
 */

/** Command names that are passed on to onKeyPress by [dispatchCommandAction]. */
val SUPPORTED_COMMAND_NAMES = setOf(
    "clear_composition", "show_ime_picker",
    "mode_change", "mode_change_number", "mode_change_common_symbol",
    "shift_single", "shift_caps",
    "emoji", "symbol",
)

/** Maps a switch_route gesture value to the overlay it opens, or null for an unknown value (logged). */
fun switchRouteOverlay(value: String): OverlayRoute? = when (value) {
    "clipboard" -> OverlayRoute.Clipboard(0)
    "symbol" -> OverlayRoute.Symbol
    "emoji" -> OverlayRoute.Emoji
    else -> {
        // The supported values listed in this warning should match the branches above.
        FileLogger.w(
            "XimeKeyboard",
            "switch_route 未知 value: \"$value\"（支持 emoji / symbol / clipboard）",
        )
        null
    }
}

/**
 * Command dispatch: only [SUPPORTED_COMMAND_NAMES] reaches [onKeyPress]; unknown names are logged
 * and not dispatched.
 */
fun dispatchCommandAction(value: String, onKeyPress: (String) -> Unit) {
    // Matching is exact and case-sensitive, so a name such as "Emoji" or one with surrounding
    // spaces is only logged and never reaches onKeyPress.
    if (value in SUPPORTED_COMMAND_NAMES) onKeyPress(value) else FileLogger.w(
        "XimeKeyboard",
        "command 未知 value: \"$value\"（已忽略，不上屏）",
    )
}

/**
 * A key's configured [action]: "commit" puts its value into the field past Rime, "switch_route" and
 * "command" go to [onGestureAction], and anything else presses [commit] as a key.
 */
fun dispatchKeyActionOrPress(
    action: KeyAction?,
    commit: String,
    onKeyPress: (String) -> Unit,
    onCommitText: ((String) -> Unit)?,
    onGestureAction: ((KeyAction) -> Unit)?,
) {
    when (action?.type) {
        "commit" -> onCommitText?.invoke(action.value ?: commit) ?: onKeyPress(commit)
        "switch_route", "command" -> onGestureAction?.invoke(action)
        else -> onKeyPress(commit)
    }
}

/**
 * The keyboard's handler of switch_route and command actions: a route opens its overlay (through
 * [onOpenOverlay] where given, else [viewModel]), a command goes on as a key press.
 */
@Suppress("UNUSED_PARAMETER")
fun buildUiGestureHandler(
    viewModel: KeyboardViewModel,
    callbacks: KeyboardCallbacks,
    uiState: KeyboardUiState,
    onOpenOverlay: ((OverlayRoute) -> Unit)?,
    onKeyPress: (String) -> Unit,
): (KeyAction) -> Unit = { action ->
    val value = action.value.orEmpty()
    if (action.type == "switch_route") {
        switchRouteOverlay(value)?.let { onOpenOverlay?.invoke(it) ?: viewModel.openOverlay(it) }
    } else {
        dispatchCommandAction(value, onKeyPress)
    }
}
