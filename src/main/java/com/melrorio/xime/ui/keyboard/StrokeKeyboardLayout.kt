/*
 * Lays out the stroke keyboard page in three rows whose weights each add up to five. The rows are
 * comma, the first three strokes and delete; full stop, the last two strokes, question mark and
 * enter; then 123, a triple-width space and the exclamation mark. Stroke keys are
 * SwipeableKeyButtons that send their schema letter on a tap and their digit on a swipe up. The
 * symbols use their own tap detector, with a press handler that lights them. Every key acts only
 * through the callbacks in env.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.ui.isTablet

/** The five strokes of Rime's stroke schema (h s p n z), each with a digit on its swipe up. */
private val STROKES = listOf(
    StrokeKeyDef("一", "1", "h"), StrokeKeyDef("丨", "2", "s"), StrokeKeyDef("丿", "3", "p"),
    StrokeKeyDef("丶", "4", "n"), StrokeKeyDef("乛", "5", "z"),
)

/**
 * The stroke page (for the stroke schema): the strokes, symbols beside them, delete, enter, 123,
 * and a space key whose swipe up runs the "stroke" section's space swipe.
 */
@Composable
fun StrokeKeyboardLayout(env: QwertyRowEnv, modifier: Modifier = Modifier) {
    // Null when the stroke section configures no swipe up for space, and onSpaceSwipe is then null
    // as well.
    val space = KeysConfigHelper.getGestureFor("stroke", "space")?.swipeUp
    // The action's value, or an empty string when it has none, is the text handed on with the
    // action.
    val onSpaceSwipe = space?.let { a -> { dispatchKeyActionOrPress(a, a.value.orEmpty(), env.onKeyPress, env.onCommitText, env.onGestureAction) } }
    val currentOnSpaceSwipe = rememberUpdatedState(onSpaceSwipe)
    // Rebuilt only when the configured action or voice mode changes. The handler is also the space
    // key's pointerInput key, so a new one restarts its gesture detection, while
    // currentOnSpaceSwipe keeps the newest closure reachable in between.
    val spaceSwipe = remember(space, env.isVoiceMode) { StrokeSpaceSwipeHandler(onSpaceSwipe, env.isVoiceMode, currentOnSpaceSwipe) }
    Column(modifier.fillMaxWidth().padding(horizontal = keyboardSidePaddingDp(isTablet()).dp)) {
        Row {
            StrokeSymbol("，", env)
            // The first row gets 一 丨 丿, and the second row's drop(3) gives the remaining 丶 乛.
            STROKES.take(3).forEach { StrokeKey(it, env) }
            IconKeyButton(
                rememberVectorPainter(Icons.AutoMirrored.Filled.Backspace), { env.onKeyPress("delete") },
                env.specialKeyBackgroundColor, env.specialKeyTextColor, Modifier.weight(1f),
                contentDescription = tr(R.string.keyboard_delete),
            )
        }
        Row {
            StrokeSymbol("。", env)
            STROKES.drop(3).forEach { StrokeKey(it, env) }
            StrokeSymbol("？", env)
            KeyButton(env.enterText, { env.onKeyPress("enter") }, env.specialKeyBackgroundColor, env.specialKeyTextColor, Modifier.weight(1f))
        }
        Row {
            // Weights 1 + 3 + 1 here match the five weight-1 keys of each row above, so the
            // columns line up.
            KeyButton("123", { env.onKeyPress("number") }, env.specialKeyBackgroundColor, env.specialKeyTextColor, Modifier.weight(1f))
            SpaceKeyButton(
                onClick = { env.onKeyPress("space") },
                backgroundColor = env.keyBackgroundColor,
                textColor = env.keyTextColor,
                schemaName = env.schemaName,
                modifier = Modifier.weight(3f).padding(LocalKeyVisualPadding.current)
                    .pointerInput(spaceSwipe, spaceSwipe),
                isVoiceMode = env.isVoiceMode,
                onVoiceModeChange = env.onVoiceModeChange,
            )
            StrokeSymbol("！", env)
        }
    }
}

@Composable
private fun RowScope.StrokeKey(def: StrokeKeyDef, env: QwertyRowEnv) {
    // The digit is both what a swipe up sends and the hint drawn on the key, while a tap sends
    // def.commit and the face shows def.mainLabel.
    val swipes = StrokeKeySwipes(onSwipeUp = { env.onKeyPress(def.swipeDigit) }, swipeUpText = def.swipeDigit, swipeUpKeyLabel = def.swipeDigit)
    SwipeableKeyButton(
        text = def.commit,
        label = def.mainLabel,
        onClick = { env.onKeyPress(def.commit) },
        backgroundColor = env.keyBackgroundColor,
        textColor = env.keyTextColor,
        modifier = Modifier.weight(1f),
        swipeText = swipes.swipeUpText,
        onSwipe = { swipes.onSwipeUp?.invoke() },
        swipeHint = swipes.swipeUpKeyLabel,
        onSwipeStateChange = env.onTrackSwipeState,
    )
}

/** A symbol beside the strokes: lit while pressed, typed on a tap. */
@Composable
private fun RowScope.StrokeSymbol(symbol: String, env: QwertyRowEnv) {
    // Remembered so the pressed look survives recomposition. The handler is rebuilt on each
    // recomposition, but the detector started under the symbol key keeps the first one, which
    // still works because it holds the same remembered states.
    val pressed = remember { mutableStateOf(false) }
    val handler = StrokeSymbolPressHandler(pressed, rememberUpdatedState(env.onKeyPressDown?.let { { it(symbol) } }))
    KeyFace(
        env.specialKeyBackgroundColor, pressed.value, env.shadowEnabled, env.shadowElevation, env.shadowShapeRadius,
        Modifier.weight(1f).pointerInput(symbol) {
            detectTapGestures(onPress = { with(handler) { press(it) } }, onTap = { env.onKeyPress(symbol) })
        },
    ) {
        Text(symbol, color = env.specialKeyTextColor, fontSize = env.fontSize)
    }
}
