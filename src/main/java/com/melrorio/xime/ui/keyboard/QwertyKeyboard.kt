/*
 * Lays out the letter page and its keys from the gesture config of a section. QwertyRowEnv carries
 * the mode, colours, sizes and callbacks down from KeyboardScreen. QwertyKeyboard turns each row
 * into weighted cells and sends ids in FUNCTION_KEY_IDS to FunctionKeyCell, and every other id to
 * ConfiguredKey. ConfiguredKey maps a key's gesture config onto SwipeableKeyButton. Shift and
 * space use their own pointer handlers; the module-level empty holders fill the callback slots
 * those handlers leave unused.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeyboardGestureConfig
import com.melrorio.xime.settings.KeyboardRowsLayout
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.RowAlign
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.isTablet
import com.melrorio.xime.viewmodel.ShiftMode

/**
 * What the keys of a keyboard page share: the config section their gestures come from, the mode,
 * colours, shadow and sizes, and where their presses, commits, gesture actions and bubble go.
 */
data class QwertyRowEnv(
    val section: String,
    val isAsciiMode: Boolean,
    val shiftMode: ShiftMode,
    val keyBackgroundColor: Color,
    val keyTextColor: Color,
    val specialKeyBackgroundColor: Color,
    val specialKeyTextColor: Color,
    val shadowEnabled: Boolean,
    val shadowElevation: Dp,
    val shadowShapeRadius: Dp,
    val onKeyPress: (String) -> Unit,
    val onKeyPressDown: ((String) -> Unit)? = null,
    val onCommitText: ((String) -> Unit)? = null,
    val onGestureAction: ((KeyAction) -> Unit)? = null,
    val onTrackSwipeState: ((SwipeState, Rect) -> Unit)? = null,
    val fontSize: TextUnit = 20.sp,
    val ctrlFontSize: TextUnit = 15.sp,
    val enterText: String = "",
    val schemaName: String = "",
    val isVoiceMode: Boolean = false,
    val onVoiceModeChange: ((Boolean) -> Unit)? = null,
)

/**
 * The letter page: [layout]'s rows, each key as wide as its configured width in key units. A
 * uniform row keeps its keys that wide and centres them on the layout's columns; a stretched row
 * fills the width.
 */
@Composable
fun QwertyKeyboard(layout: KeyboardRowsLayout, env: QwertyRowEnv, modifier: Modifier = Modifier) {
    /**
     * Caps counts as shifted too, so letters are upper case in both the single and the caps shift
     * modes.
     */
    val shiftActive = env.shiftMode != ShiftMode.OFF
    val keys = remember(shiftActive) { LetterKeys(shiftActive) }
    Column(modifier.fillMaxWidth().padding(horizontal = keyboardSidePaddingDp(isTablet()).dp)) {
        for (row in layout.rows) {
            // A key's weight is its configured width when that is above 0, else 1; widths 1, 1 and
            // 1.5 give 3.5 units.
            val weights = row.keys.map { KeysConfigHelper.getGestureFor(env.section, it, env.isAsciiMode)?.width?.takeIf { w -> w > 0f } ?: 1f }
            val units = weights.sum()
            // Stretched rows get no side spacers. Otherwise each side gets half the gap between
            // the target and the units, with the target being the row's width, else the layout's
            // column count, else the units (no gap). Example: 10 columns and 9 one-unit keys give
            // 0.5 on each side. A row wider than its target gets no spacers.
            val side = if ((row.align ?: layout.rowAlign) == RowAlign.STRETCH) 0f
            else ((row.width ?: layout.columns?.toFloat() ?: units) - units) / 2
            Row(Modifier.fillMaxWidth()) {
                if (side > 0f) Spacer(Modifier.weight(side))
                // Each key takes its own weight from the list above, matched by index.
                row.keys.forEachIndexed { i, id ->
                    if (id in KeysConfigHelper.FUNCTION_KEY_IDS) {
                        FunctionKeyCell(id, env, Modifier.weight(weights[i]))
                    } else {
                        // The gesture is looked up again here, for the same section, key and mode
                        // as the weight.
                        val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
                        // The text a key commits: the letter in the shifted case, else a non-empty
                        // configured tap value, else the id itself. "q" with shift on gives "Q";
                        // the label is the tap label, or this text when no label is set.
                        val commit = keys.textFor(id) ?: gesture?.tap?.value?.takeIf { it.isNotEmpty() } ?: id
                        ConfiguredKey(gesture, commit, gesture?.tap?.label ?: commit, false, env, Modifier.weight(weights[i]))
                    }
                }
                if (side > 0f) Spacer(Modifier.weight(side))
            }
        }
    }
}

/** A function key: shift and space have their own gestures; the others are configured keys in the special colours. */
@Composable
fun FunctionKeyCell(id: String, env: QwertyRowEnv, modifier: Modifier = Modifier) {
    // Only shift, space and abc get their own cells; every other function id goes through the
    // configured-key path in the special colours.
    when (id) {
        "shift" -> ShiftKey(env, modifier)
        "space" -> SpaceKey(env, modifier)
        "abc" -> PanelBackCell(env, modifier, id)
        else -> {
            val gesture = KeysConfigHelper.getGestureFor(env.section, id, env.isAsciiMode)
            // A configured tap label wins. Otherwise delete and mode_change use translated strings
            // (mode_change by ASCII mode), enter uses the env's text, and any other id shows as it
            // is.
            val label = gesture?.tap?.label ?: when (id) {
                "delete" -> tr(R.string.keyboard_delete)
                "enter" -> env.enterText
                "mode_change" -> tr(if (env.isAsciiMode) R.string.s_ying else R.string.s_zhong)
                else -> id
            }
            // The tap value, or the id when none is set, is what the key sends.
            ConfiguredKey(gesture, gesture?.tap?.value ?: id, label, true, env, modifier)
        }
    }
}

/** A key as its [gesture] configures it: the tap sends [commit] unless its action says otherwise. */
@Composable
private fun ConfiguredKey(gesture: KeyboardGestureConfig?, commit: String, label: String, special: Boolean, env: QwertyRowEnv, modifier: Modifier) {
    // Every gesture of the key goes through dispatchKeyActionOrPress with the env's press, commit
    // and gesture-action callbacks.
    fun dispatch(action: KeyAction?, text: String) = dispatchKeyActionOrPress(action, text, env.onKeyPress, env.onCommitText, env.onGestureAction)
    // Turns a configured action into a callback that ignores its argument and sends the action's
    // own value (or "" when it has none); with no action it gives null, so that swipe is off.
    fun swipe(action: KeyAction?): ((String) -> Unit)? = action?.let { a -> { dispatch(a, a.value.orEmpty()) } }
    // Up and down swipes show their label or value as a hint. Left and right get no hint and are
    // wrapped as no-argument calls. Long-press picks go straight to onKeyPress.
    SwipeableKeyButton(
        text = commit,
        label = label,
        onClick = { dispatch(gesture?.tap, commit) },
        backgroundColor = if (special) env.specialKeyBackgroundColor else env.keyBackgroundColor,
        textColor = if (special) env.specialKeyTextColor else env.keyTextColor,
        modifier = modifier,
        fontSize = if (special) env.ctrlFontSize else env.fontSize,
        swipeText = gesture?.swipeUp?.let { it.label ?: it.value },
        onSwipe = swipe(gesture?.swipeUp),
        swipeDownText = gesture?.swipeDown?.let { it.label ?: it.value },
        onSwipeDown = swipe(gesture?.swipeDown),
        onSwipeLeft = swipe(gesture?.swipeLeft)?.let { { it("") } },
        onSwipeRight = swipe(gesture?.swipeRight)?.let { { it("") } },
        longPressItems = gesture?.longPress,
        onLongPressSelect = env.onKeyPress,
        onPress = env.onKeyPressDown?.let { { it(commit) } },
        onSwipeStateChange = env.onTrackSwipeState,
        shadowEnabled = env.shadowEnabled,
        shadowElevation = env.shadowElevation,
        shadowShapeRadius = env.shadowShapeRadius,
    )
}

/** Shift: a tap sends shift_single, a double tap shift_caps; lit while shifted, ⇪ while locked. */
@Composable
private fun ShiftKey(env: QwertyRowEnv, modifier: Modifier) {
    // Shared by the gesture handler, which sets it, and KeyFace, which draws the pressed look.
    val isPressed = remember { mutableStateOf(false) }
    // pointerInput(Unit) starts its loop once; going through this holder lets it call the latest
    // env's callbacks after later recompositions.
    val currentEnv = rememberUpdatedState(env)
    // While shifted the key takes the normal key background, which is what lights it against the
    // special keys.
    val shifted = env.shiftMode != ShiftMode.OFF
    KeyFace(
        if (shifted) env.keyBackgroundColor else env.specialKeyBackgroundColor, isPressed.value,
        env.shadowEnabled, env.shadowElevation, env.shadowShapeRadius,
        modifier.pointerInput(Unit) {
            // Each gesture is handled by shiftCapsKeyGesture, with the unused key-release, tap and
            // long-press slots filled by the empty holders.
            awaitEachGesture {
                shiftCapsKeyGesture(
                    currentEnv.value.onKeyPressDown, { currentEnv.value.onKeyPress(it) }, isPressed,
                    noKeyCallback, noAction, noAction,
                )
            }
        },
    ) {
        // The caps-lock glyph shows only in CAPS; single shift and off both show the plain arrow.
        Text(if (env.shiftMode == ShiftMode.CAPS) "⇪" else "⇧", color = env.specialKeyTextColor, fontSize = env.fontSize)
    }
}

/**
 * File-level holders that always hold null, passed to both the shift and the space handler for the
 * callbacks they do not use.
 */
private val noKeyCallback = mutableStateOf<((String) -> Unit)?>(null)
private val noAction = mutableStateOf<(() -> Unit)?>(null)

/**
 * Space: a tap types a space; a long press offers the configured alternatives or, with none, holds
 * for voice input after the record-audio check; a swipe runs the configured swipe action.
 */
@Composable
private fun SpaceKey(env: QwertyRowEnv, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val view = LocalView.current
    // Read on every composition, but the handler below is rebuilt only when this config or the
    // voice mode changes.
    val gesture = KeysConfigHelper.getGestureFor(env.section, "space", env.isAsciiMode)
    val bounds = remember { mutableStateOf(Rect.Zero) }
    // The callback holders are created inside the remember, so the handler keeps the env callbacks
    // from the composition that built it until voice mode or the gesture config changes.
    val handler = remember(env.isVoiceMode, gesture) {
        // This list only decides whether the key has any swipe; with none, currentOnSwipe is null.
        // A swipe in a direction with no action dispatches nothing.
        val swipes = listOfNotNull(gesture?.swipeUp, gesture?.swipeDown, gesture?.swipeLeft, gesture?.swipeRight)
        SpaceKeyPointerInput(
            voiceSticky = env.isVoiceMode,
            scope = scope,
            density = density,
            onSwipeStateChange = { state, rect -> env.onTrackSwipeState?.invoke(state, rect) },
            currentOnVoiceModeChange = mutableStateOf(env.onVoiceModeChange),
            currentOnKeyPressDown = mutableStateOf(env.onKeyPressDown),
            currentLongPressItems = mutableStateOf(gesture?.longPress?.ifEmpty { null }),
            view = view,
            currentLongPressDrawableIds = noDrawableIds,
            buttonBounds = bounds,
            currentOnTap = noAction,
            currentOnKeyPress = mutableStateOf(env.onKeyPress),
            currentOnLongPressSelect = mutableStateOf(env.onKeyPress),
            currentOnKeyRelease = noKeyCallback,
            isSttEnabled = SettingsPreferences.isSttEnabled(context),
            context = context,
            currentOnLongPress = noAction,
            currentOnSwipe = mutableStateOf(if (swipes.isEmpty()) null else { direction: String ->
                gesture?.swipe(direction)?.let { dispatchKeyActionOrPress(it, it.value.orEmpty(), env.onKeyPress, env.onCommitText, env.onGestureAction) }
            }),
        )
    }
    // A tap sends the "space" id. The bounds are taken after the visual padding, so they are the
    // key face's own bounds, which the handler receives as buttonBounds.
    SpaceKeyButton(
        onClick = { env.onKeyPress("space") },
        backgroundColor = env.keyBackgroundColor,
        textColor = env.keyTextColor,
        schemaName = env.schemaName,
        modifier = modifier.padding(LocalKeyVisualPadding.current).onGloballyPositioned { bounds.value = it.boundsInRoot() },
        isVoiceMode = env.isVoiceMode,
        onVoiceModeChange = env.onVoiceModeChange,
        shadowEnabled = env.shadowEnabled,
        shadowElevation = env.shadowElevation,
        shadowShapeRadius = env.shadowShapeRadius,
        gesture = handler,
    )
}
