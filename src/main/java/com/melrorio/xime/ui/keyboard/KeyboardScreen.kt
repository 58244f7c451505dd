/*
 * Draws the whole input view from three flows of the service: the page, the UI state and the
 * candidate state, each collected so any new value recomposes it. Colours and the background image
 * are remembered per dark mode and stored colour scheme, and one QwertyRowEnv is built for the
 * keys on every recomposition. A full-keyboard overlay returns from the Column before any bar or
 * page is drawn. Otherwise one top row is chosen (voice text, candidates or toolbar) and then one
 * page body, with the swipe bubble and the resize overlay stacked over the body. The resize draft
 * lives only in local state until it is confirmed.
 */
package com.melrorio.xime.ui.keyboard

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.service.CandidateState
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.isTablet
import com.melrorio.xime.ui.theme.keyboardBackgroundImage
import com.melrorio.xime.ui.theme.keyboardPalette

/** Height of a page that stands in for the four rows of keys. */
internal val PAGE_HEIGHT = 208.dp

/**
 * The input view: the candidate bar (the toolbar while nothing is composed) over the page that the
 * view model names; every key goes through the router.
 */
@Composable
fun KeyboardScreen(service: XimeInputMethodService) {
    // The three collected values are delegated reads, so each emission of page, uiState or
    // candidateState recomposes the whole screen.
    val page by service.keyboardViewModel.page.collectAsState()
    val ui by service.uiState.collectAsState()
    val candidates by service.candidateState.collectAsState()
    val context = LocalContext.current
    // Used only as a remember key below, together with colorScheme.
    val dark = isSystemInDarkTheme()
    // The theme page's pick recolours the keyboard as soon as it is saved.
    var colorScheme by remember { mutableStateOf(SettingsPreferences.getKeyboardColorScheme(context)) }
    // Keyed on Unit, so the listener is registered once while the screen stays composed; the
    // returned SharedPrefsListenerDisposable is what Compose disposes when the screen leaves the
    // composition.
    DisposableEffect(Unit) {
        val prefs = SettingsPreferences.prefs(context)
        // The listener ignores which key changed: any preference write re-reads the scheme, and
        // only a different value changes the state and so the palette and image below.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> colorScheme = SettingsPreferences.getKeyboardColorScheme(context) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        SharedPrefsListenerDisposable(prefs, listener)
    }
    // keyboardPalette and keyboardBackgroundImage take no scheme argument; colorScheme is here
    // only as a key, so a saved pick forces both to be computed again.
    val palette = remember(dark, colorScheme) { keyboardPalette(context, dark) }
    val image = remember(dark, colorScheme) { keyboardBackgroundImage(context, dark) }
    val router = service.router
    // No remember keys: the callbacks are built once per composition and stored on the service,
    // which is where KeyboardToolbar's plugin buttons reach onToolbarPlugin.
    val callbacks = remember {
        KeyboardCallbacks(onCommitText = service::commitText, onToolbarPlugin = { service.showToolPanel(it.id) })
            .also { service.keyboardCallbacks = it }
    }
    // Holding space starts voice input (the mic shows, the partial text replaces the toolbar); the next press ends it.
    var voiceMode by remember { mutableStateOf(false) }
    // Shown in place of the top bar while voiceMode is on.
    val voiceText by service.voiceInput.partialText.collectAsState()
    // The bubble controller and keysBounds are fed by processSwipeState and by the body Box's
    // onGloballyPositioned; both are read again when the bubble's draw data is built.
    val bubble = rememberSwipeBubbleController()
    val keysBounds = remember { mutableStateOf(Rect.Zero) }
    // Key spacing, corner radius and shadow are read from config on every recomposition.
    val keyConfig = KeysConfigHelper.getKeyboardKeyConfig()
    val shadow = KeysConfigHelper.getKeyboardShadowConfig()
    // Rebuilt on each recomposition; the stroke page gets a copy with only the section changed. In
    // onVoiceModeChange the mode turns on only if voiceInput.start() returns true, so a start that
    // fails leaves voiceMode false; turning off always stops the input.
    val env = QwertyRowEnv(
        section = "qwerty",
        isAsciiMode = ui.isAsciiMode,
        shiftMode = ui.shiftMode,
        keyBackgroundColor = palette.keyBackgroundColor,
        keyTextColor = palette.keyTextColor,
        specialKeyBackgroundColor = palette.specialKeyBackgroundColor,
        specialKeyTextColor = palette.specialKeyTextColor,
        shadowEnabled = shadow.enabled,
        shadowElevation = shadow.elevation.dp,
        shadowShapeRadius = shadow.shapeRadius.dp,
        onKeyPress = router::handleKeyPress,
        onCommitText = callbacks.onCommitText,
        onGestureAction = buildUiGestureHandler(service.keyboardViewModel, callbacks, ui, null, router::handleKeyPress),
        onTrackSwipeState = { state, bounds -> processSwipeState(bubble, keysBounds, state, bounds) },
        enterText = tr(R.string.s_huiche),
        schemaName = ui.schemaName,
        isVoiceMode = voiceMode,
        onVoiceModeChange = { on ->
            voiceMode = on && service.voiceInput.start()
            if (!on) service.voiceInput.stop()
        },
    )
    // Either spacing may be null; the fallbacks used below are 3 dp across and 4 dp down.
    val (spacingX, spacingY) = keyConfig.spacingFor("qwerty")
    // The size chosen in the resize overlay (its draft while it is open), the height fitted to the host's window.
    var size by remember(ui.showKeyboardResize) { mutableStateOf(SettingsPreferences.getKeyboardSize(context)) }
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // The fitted height, not size.heightDp, sizes the panel and symbol pages and the stretch
    // factor; it is recomputed when the stored height or the screen height changes.
    val heightDp = remember(size.heightDp, screenHeightDp) { service.fitKeyboardHeightDp(size.heightDp) }
    // A local copy, so the smart casts on p below work; page itself is a delegated property.
    val p = page
    // While customizing, the toolbar row is hidden and ToolbarCustomize takes the body.
    val customizing = p is KeyboardPage.Overlay && p.route == OverlayRoute.ToolbarCustomize
    // Stretch factor example: a fitted height of 208 dp with the 4 dp default spacing gives 208 /
    // 4 − 2 × 4 = 44, so the factor is 44 / 44 = 1.
    CompositionLocalProvider(
        LocalKeyCornerRadius provides keyCornerRadiusFor(keyConfig, "qwerty", isTablet()),
        LocalKeyVisualPadding provides PaddingValues((spacingX ?: 3f).dp, (spacingY ?: 4f).dp),
        // Four rows of keys, each a key and the gaps above and below it.
        LocalStretchFactor provides (heightDp / 4f - 2 * (spacingY ?: 4f)) / 44f,
    ) {
        // The background colour is drawn first and the optional image is cropped over it. The side
        // margins and bottom padding come from the size draft, and the bottom always keeps at
        // least 4 dp.
        Column(
            Modifier.fillMaxWidth().background(palette.keyboardBackgroundColor)
                .then(if (image != null) Modifier.paint(BitmapPainter(image), contentScale = ContentScale.Crop) else Modifier)
                .padding(start = size.marginStartDp.dp, end = size.marginEndDp.dp, bottom = 4.dp + size.bottomPaddingDp.dp),
        ) {
            // These overlays take the whole keyboard.
            when (val route = (p as? KeyboardPage.Overlay)?.route) {
                is OverlayRoute.Clipboard -> return@Column ClipboardOverlay(service, route)
                // Each overlay branch returns from the Column, so the top bar, body, bubble and
                // resize overlay are all skipped for it.
                OverlayRoute.ToolPanel -> return@Column ToolPanelOverlay(service)
                OverlayRoute.Emoji -> return@Column EmojiOverlay(service)
                // The symbol page sends "delete" through the router as a key and commits every
                // other symbol directly. It is 44 dp taller than the fitted height so that it also
                // covers the top bar's row.
                OverlayRoute.Symbol -> return@Column SymbolKeyboardLayout(
                    onSelect = { if (it == "delete") router.handleKeyPress("delete") else service.commitText(it) },
                    onBack = service.keyboardViewModel::back,
                    backgroundColor = palette.keyboardBackgroundColor, textColor = palette.keyTextColor,
                    accentColor = palette.keyBackgroundColor, keyBgColor = palette.keyBackgroundColor,
                    specialKeyBgColor = palette.specialKeyBackgroundColor, specialKeyTextColor = palette.specialKeyTextColor,
                    modifier = Modifier.fillMaxWidth().height(heightDp.dp + 44.dp),
                )
                OverlayRoute.Edit -> return@Column EditOverlay(service, palette)
                OverlayRoute.Menu -> return@Column MenuOverlay(service, palette)
                OverlayRoute.SchemaList -> return@Column SchemaListOverlay(service, palette)
                is OverlayRoute.SplitWords -> return@Column SplitWordsOverlay(service, palette, route.text)
                else -> {}
            }
            // Priority of the top row: voice text, then the candidate bar when composing or when
            // candidates exist, then the toolbar; nothing is drawn while customizing.
            if (voiceMode) Text(voiceText, Modifier.fillMaxWidth().height(44.dp).padding(10.dp), color = palette.keyTextColor, maxLines = 1)
            else if (candidates.isComposing || candidates.candidates.isNotEmpty()) CandidateBar(service, candidates, palette)
            else if (!customizing) KeyboardToolbar(service, palette)
            // The bounds in root are stored for swipe tracking and bubble placement. Later
            // children of this Box draw over the page, which is how the bubble and resize overlay
            // sit on top.
            Box(Modifier.fillMaxWidth().onGloballyPositioned { keysBounds.value = it.boundsInRoot() }) {
                // The first match wins, so expanded candidates replace any page, and customizing
                // replaces the main and panel pages.
                when {
                    candidates.isExpanded -> ExpandedCandidates(service, candidates, palette)
                    customizing -> ToolbarCustomize(service, palette)
                    // Same env as the letter page, but key gestures are looked up in the "stroke"
                    // section.
                    p is KeyboardPage.Main && p.type == MainType.STROKE -> StrokeKeyboardLayout(env.copy(section = "stroke"))
                    p is KeyboardPage.Main && p.type == MainType.VOICE -> VoiceInputPage(service, palette)
                    p is KeyboardPage.Main && p.type == MainType.HANDWRITING -> HandwritingPage(service, palette)
                    p is KeyboardPage.Overlay && p.route == OverlayRoute.HandwritingLookup -> HandwritingLookupPage(service, palette)
                    // When getQwertyRows returns null the body stays empty.
                    p is KeyboardPage.Main && p.type == MainType.FULL ->
                        KeysConfigHelper.getQwertyRows(ui.isAsciiMode)?.let { QwertyKeyboard(it, env) }
                    // The panel's config section is its type's enum name in lower case; its
                    // spacing and corner radius come from that section.
                    p is KeyboardPage.Panel -> {
                        val section = p.type.name.lowercase()
                        val (sx, sy) = keyConfig.spacingFor(section)
                        // Settings are reloaded on every recomposition of a panel, before
                        // backKeyOnLeft and splitLayoutEnabled are read.
                        IMESettings.load(context)
                        PanelKeyboardLayout(
                            section, router::handleKeyPress, service.keyboardViewModel, callbacks, ui, ui.isAsciiMode,
                            palette.keyBackgroundColor, palette.keyTextColor, palette.specialKeyBackgroundColor, palette.specialKeyTextColor,
                            palette.bubbleBgColor, shadowEnabled = shadow.enabled, shadowElevation = shadow.elevation.dp,
                            shadowShapeRadius = shadow.shapeRadius.dp, keyCornerRadius = keyCornerRadiusFor(keyConfig, section, isTablet()),
                            keySpacingX = sx?.dp, keySpacingY = sy?.dp, modifier = Modifier.height(heightDp.dp),
                            backKeyOnLeft = IMESettings.backKeyOnLeft, landscapeSplit = IMESettings.splitLayoutEnabled,
                        )
                    }
                    // Every page has its branch above: one without its own still offers the way back.
                    else -> KeyButton(tr(R.string.action_back), service.keyboardViewModel::back, palette.specialKeyBackgroundColor, palette.specialKeyTextColor)
                }
                // Built from the bubble's current state and key bounds, plus the key width and the
                // whole key area's width from keysBounds.
                val drawData = rememberSwipeBubbleDrawData(
                    bubble.state, bubble.keyBounds, palette.bubbleBgColor, palette.keyTextColor, palette.specialKeyTextColor,
                    bubble.keyBounds.width, keysBounds.value.width,
                )
                // Drawn after the page, so the bubble appears over the keys.
                if (drawData.isVisible) SwipeBubbleCanvas(drawData)
                // Every handle callback replaces size with a copy, so the padding, margins and
                // fitted height follow the drag at once. Reset returns to KeyboardSize defaults
                // without saving. Confirm saves and then clears showKeyboardResize, and cancel
                // only clears it; either way the key change at the size's remember re-reads the
                // stored value.
                if (ui.showKeyboardResize) KeyboardResizeOverlay(
                    size.heightDp, size.bottomPaddingDp, size.marginStartDp, size.marginEndDp,
                    onHeightChange = { size = size.copy(heightDp = it) },
                    onBottomPaddingChange = { size = size.copy(bottomPaddingDp = it) },
                    onMarginStartChange = { size = size.copy(marginStartDp = it) },
                    onMarginEndChange = { size = size.copy(marginEndDp = it) },
                    onReset = { size = KeyboardSize() },
                    onConfirm = {
                        SettingsPreferences.setKeyboardSize(context, size)
                        service.uiState.value = service.uiState.value.copy(showKeyboardResize = false)
                    },
                    onCancel = { service.uiState.value = service.uiState.value.copy(showKeyboardResize = false) },
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
    }
}

/** The composition and the candidates of Rime's page; the arrow opens all of them on the candidate page. */
@Composable
private fun CandidateBar(service: XimeInputMethodService, candidates: CandidateState, palette: KeyboardPalette) {
    // A 44 dp row: the weighted inner row takes all space left by the arrow and scrolls sideways
    // when the candidates overflow.
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The composition text is drawn dimmed, ahead of the candidates.
            if (candidates.displayText.isNotEmpty()) Text(candidates.displayText, color = palette.keyTextColor.copy(alpha = 0.6f), fontSize = 14.sp)
            // i is the position in the current candidate list, and that index is what
            // selectCandidate receives.
            candidates.candidates.forEachIndexed { i, text ->
                Text(
                    text, color = palette.keyTextColor, fontSize = 20.sp, fontFamily = AppFonts.candidateFontFamily,
                    modifier = Modifier.clickable { service.router.selectCandidate(i) }.padding(10.dp),
                )
            }
        }
        // The arrow shows when Rime reports more candidates or the page is already expanded; a tap
        // flips the expanded flag on the service.
        if (candidates.showMore || candidates.isExpanded) {
            Icon(
                if (candidates.isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = tr(R.string.s_gengduohouxuan),
                tint = palette.keyTextColor,
                modifier = Modifier.clickable { service.setCandidatesExpanded(!candidates.isExpanded) }.padding(10.dp),
            )
        }
    }
}

/** All of the composition's candidates; the rails delete, page and enter through the router. */
@Composable
private fun ExpandedCandidates(service: XimeInputMethodService, candidates: CandidateState, palette: KeyboardPalette) {
    // The single-character filter is local state, so it starts off again each time the expanded
    // page is composed afresh.
    var singleChar by remember { mutableStateOf(false) }
    // Comments are matched by index, and a missing one becomes "". The filter counts code points,
    // so a character outside the basic plane (two chars) still counts as one. Each entry keeps its
    // original index, so filtering does not shift which candidate a tap selects.
    val entries = candidates.globalCandidates.mapIndexed { i, text -> CandidateEntry(text, candidates.globalComments.getOrElse(i) { "" }, i) }
        .filter { !singleChar || it.text.codePointCount(0, it.text.length) == 1 }
    // Every action below goes through the router, not straight to the service.
    val router = service.router
    // Six entries per row: 14 entries give rows of 6, 6 and 2. Committed text is routed as a key
    // press.
    CandidatePage(
        state = CandidatePageState(
            candidateRows = entries.chunked(6),
            backgroundColor = palette.keyboardBackgroundColor,
            textColor = palette.keyTextColor,
            keyBackgroundColor = palette.keyBackgroundColor,
            singleCharFilter = singleChar,
        ),
        callbacks = CandidatePageCallbacks(
            onCommitText = router::handleKeyPress,
            onToggleSingleCharFilter = { singleChar = !singleChar },
            onCandidateClick = { router.selectGlobalCandidate(it.globalIndex) },
            onDelete = { router.handleKeyPress("delete") },
            onEnter = { router.handleKeyPress("enter") },
        ),
        modifier = Modifier.fillMaxWidth().height(PAGE_HEIGHT),
    )
}
