/*
 * Connects the space key's gesture handling to Compose pointer input. The handler keeps every
 * setting, callback and shared state it is given, and on each gesture passes them all to
 * awaitSpaceKeyGesture. The callbacks and long-press lists come wrapped in State, so the gesture
 * code can read the latest value when it needs it, not one captured when the handler was built.
 * buttonBounds is the only MutableState passed in, and it is shared between the gesture code and
 * whoever built this handler.
 */
package com.melrorio.xime.ui.keyboard

import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * voiceSticky, isSttEnabled, the density and the scope are plain values, not State, so they keep
 * whatever they held when this instance was made.
 */
internal class SpaceKeyPointerInput(
    private val voiceSticky: Boolean,
    private val scope: CoroutineScope,
    private val density: Density,
    private val onSwipeStateChange: (SwipeState, Rect) -> Unit,
    private val currentOnVoiceModeChange: State<((Boolean) -> Unit)?>,
    private val currentOnKeyPressDown: State<((String) -> Unit)?>,
    private val currentLongPressItems: State<List<String>?>,
    private val view: View,
    private val currentLongPressDrawableIds: State<List<Int>?>,
    private val buttonBounds: MutableState<Rect>,
    private val currentOnTap: State<(() -> Unit)?>,
    private val currentOnKeyPress: State<(String) -> Unit>,
    private val currentOnLongPressSelect: State<((String) -> Unit)?>,
    private val currentOnKeyRelease: State<((String) -> Unit)?>,
    private val isSttEnabled: Boolean,
    private val context: Context,
    private val currentOnLongPress: State<(() -> Unit)?>,
    private val currentOnSwipe: State<((String) -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture runs this block again for each new gesture, so every press on the space
        // key gets its own awaitSpaceKeyGesture call. The density is qualified with
        // this@SpaceKeyPointerInput because PointerInputScope is itself a Density, and a bare
        // density would resolve to the scope's Float instead.
        awaitEachGesture {
            // Several callbacks share a type, so they are passed by name.
            awaitSpaceKeyGesture(
                isVoiceSticky = voiceSticky,
                coroutineScope = scope,
                density = this@SpaceKeyPointerInput.density,
                onSwipeStateChange = onSwipeStateChange,
                currentOnVoiceModeChange = currentOnVoiceModeChange,
                currentOnKeyPressDown = currentOnKeyPressDown,
                currentLongPressItems = currentLongPressItems,
                view = view,
                currentLongPressDrawableIds = currentLongPressDrawableIds,
                buttonBounds = buttonBounds,
                currentOnTap = currentOnTap,
                currentOnKeyPress = currentOnKeyPress,
                currentOnLongPressSelect = currentOnLongPressSelect,
                currentOnKeyRelease = currentOnKeyRelease,
                sttEnabled = isSttEnabled,
                context = context,
                currentOnLongPress = currentOnLongPress,
                currentOnSwipe = currentOnSwipe,
            )
        }
    }
}
