package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.PanelLayoutConfig
import com.melrorio.xime.ui.isTablet
import com.melrorio.xime.viewmodel.KeyboardUiState
import com.melrorio.xime.viewmodel.KeyboardViewModel
import com.melrorio.xime.viewmodel.ShiftMode

const val PHONE_KEYBOARD_SIDE_PADDING_DP = 4
const val TABLET_KEYBOARD_SIDE_PADDING_DP = 16

// Panel keyboard: sets up swipe bubble state, key bounds and the key row environment,
// then provides the local values for the panel content.
@Composable
fun PanelKeyboardLayout(
    section: String,
    onKeyPress: (String) -> Unit,
    viewModel: KeyboardViewModel,
    callbacks: KeyboardCallbacks,
    uiState: KeyboardUiState,
    isAsciiMode: Boolean,
    keyBackgroundColor: Color,
    keyTextColor: Color,
    specialKeyBackgroundColor: Color,
    specialKeyTextColor: Color = Color.White,
    bubbleBackgroundColor: Color = keyBackgroundColor,
    keyboardBackgroundColor: Color = Color.Transparent,
    shadowEnabled: Boolean = true,
    shadowElevation: Dp = 1.dp,
    shadowShapeRadius: Dp = 8.dp,
    keyCornerRadius: Dp = 8.dp,
    keySpacingX: Dp? = null,
    keySpacingY: Dp? = null,
    modifier: Modifier = Modifier,
    onKeyPressDown: ((String) -> Unit)? = null,
    isFloatingMode: Boolean = false,
    backKeyOnLeft: Boolean = false,
    landscapeSplit: Boolean = false
) {
    val configuration = LocalConfiguration.current
    // A floating keyboard is never laid out as landscape
    val isLandscape = !isFloatingMode &&
            configuration.screenWidthDp > configuration.screenHeightDp
    // Split is only possible in landscape, and floating mode is never landscape, so a floating
    // panel never splits.
    val useSplit = isLandscape && landscapeSplit
    val suppressCursorMove = LocalSuppressCursorMove.current
    val swipeBubble = rememberSwipeBubbleController()
    // Holds Rect.Zero until the first layout pass, so the first composition gets a keyboard width
    // of 0 for the bubble.
    val keyboardBounds = remember { mutableStateOf(Rect.Zero) }

    val longPressWidth = swipeBubble.state.isSwiping
        || swipeBubble.state.isPressed
    // Key width is 0 unless a key is being pressed or swiped, so an idle bubble never carries a
    // stale key's width.
    val bubbleKeyWidth = if (longPressWidth) swipeBubble.keyBounds.width else 0f
    val rootKeyboardBounds = keyboardBounds.value
    val bubbleDrawData = rememberSwipeBubbleDrawData(
        state = swipeBubble.state,
        keyBounds = swipeBubble.keyBounds,
        bubbleBackgroundColor = bubbleBackgroundColor,
        bubbleTextColor = keyTextColor,
        activeHintTextColor = specialKeyTextColor,
        keyWidth = bubbleKeyWidth,
        keyboardWidth = rootKeyboardBounds.width,
    )
    val panelLayout = KeysConfigHelper.getPanelLayout(section)
    // The number section leaves the size unspecified so the key's own default applies; other
    // sections use 20sp.
    val labelFontSize = if (section == "number") TextUnit.Unspecified else 20.sp
    // The panel has no shift key (onShift is null below), so case stays fixed.
    val shiftMode = ShiftMode.OFF
    val effectiveOnCommitText = callbacks.onCommitText

    val effectiveOnCallTsf = buildUiGestureHandler(
        viewModel,
        callbacks,
        uiState,
        null,
        onKeyPress,
    )

    val enterKeyText =
        tr(R.string.s_queding)
    // The swipe callback is remembered per controller so recompositions keep the same lambda. It
    // reads keyboardBounds when called, so it sees the latest layout.
    val panelEnvironment = QwertyRowEnv(
        isAsciiMode = isAsciiMode,
        isUpperCase = false,
        shiftMode = shiftMode,
        keyBackgroundColor = keyBackgroundColor,
        specialKeyBackgroundColor = specialKeyBackgroundColor,
        keyTextColor = keyTextColor,
        specialKeyTextColor = specialKeyTextColor,
        keyboardBackgroundColor = keyboardBackgroundColor,
        shadowEnabled = shadowEnabled,
        shadowElevation = shadowElevation,
        shadowShapeRadius = shadowShapeRadius,
        onKeyPress = onKeyPress,
        onKeyPressDown = onKeyPressDown,
        onShift = null,
        onCommitText = effectiveOnCommitText,
        onCallTsf = effectiveOnCallTsf,
        onDestroyTsf = null,
        showLanguageSwitch = false,
        showActionKey = false,
        showBackspace = false,
        enterKeyText = "",
        enterText = enterKeyText,
        suppressCursorMove = suppressCursorMove,
        onTrackSwipeState = remember(swipeBubble) {
            { state: SwipeState, bounds: Rect ->
                processSwipeState(swipeBubble, keyboardBounds, state, bounds)
            }
        },
        availableCandidatesSize = 0,
        settingsHtmlLink = false,
        mainKeyTextSize = labelFontSize,
        leftXTextFontSize = if (section == "number") null else 14.sp,
        numberPanelType = section,
    )

    CompositionLocalProvider(
        LocalKeyCornerRadius provides keyCornerRadius,
        LocalSwipeHintCorner provides swipeHintCornerFor(isLandscape, isTablet()),
        LocalHintExtraScale provides hintExtraScaleFor(isTablet()),
    ) {
        panelContent(
            modifier = modifier,
            bubbleDrawData = bubbleDrawData,
            keyboardBounds = keyboardBounds,
            keySpacingX = keySpacingX,
            keySpacingY = keySpacingY,
            panelLayout = panelLayout,
            backKeyOnLeft = backKeyOnLeft,
            panelEnvironment = panelEnvironment,
            isLandscape = isLandscape,
            useSplit = useSplit,
        )
    }
}

@Composable
private fun panelContent(
    modifier: Modifier,
    bubbleDrawData: BubbleDrawData,
    keyboardBounds: MutableState<Rect>,
    keySpacingX: Dp?,
    keySpacingY: Dp?,
    panelLayout: PanelLayoutConfig,
    backKeyOnLeft: Boolean,
    panelEnvironment: QwertyRowEnv,
    isLandscape: Boolean,
    useSplit: Boolean,
) {
    val configuration = LocalConfiguration.current
    // Width comes from the screen, not from this Box, and all side paddings are 0, so the panel
    // spans the full screen width.
    val screenWidth = configuration.screenWidthDp.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                // Root coordinates match the space used for key bounds, so the swipe bubble can be
                // placed against the whole keyboard. Each write recomposes the parent, which reads
                // this value for the bubble width.
                keyboardBounds.value = it.boundsInRoot()
            },
    ) {
        NumberKeyboardPanel(
            keys = panelLayout,
            protectedTopPadding = 0.dp,
            protectedSidePadding = 0.dp,
            sidePadding = 0.dp,
            availableWidth = screenWidth,
            environment = panelEnvironment,
            keySpacingX = keySpacingX,
            keySpacingY = keySpacingY,
            backKeyOnLeft = backKeyOnLeft,
            isLandscape = isLandscape,
            useSplit = useSplit,
        )
        // Drawn after the panel inside the same Box so the bubble sits on top of the keys.
        if (bubbleDrawData.isVisible) {
            SwipeBubbleCanvas(
                drawData = bubbleDrawData,
            )
        }
    }
}
