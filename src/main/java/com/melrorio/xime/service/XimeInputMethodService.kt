package com.melrorio.xime.service

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.graphics.PointF
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.runtime.Composable
import android.inputmethodservice.InputMethodService.Insets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.melrorio.xime.R
import com.melrorio.xime.calculator.CalculatorEngine
import com.melrorio.xime.correction.KeyTapLogger
import com.melrorio.xime.clipboard.ClipboardItem
import com.melrorio.xime.clipboard.ClipboardManager
import com.melrorio.xime.i18n.appResources
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.pet.PetOverlay
import com.melrorio.xime.plugin.ActivePluginSelection
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.ToolPlugin
import com.melrorio.xime.keyboard.ToolbarButtonItem
import android.content.ClipData
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import com.melrorio.xime.plugin.core.js.CandidateTransformCandidate
import com.melrorio.xime.plugin.core.js.CandidateTransformOutcome
import com.melrorio.xime.plugin.core.js.CandidateTransformRequest
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.rime.RimeMenuState
import com.melrorio.xime.prediction.PredictionManager
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.keyboard.HardwareKeyboardCandidates
import com.melrorio.xime.ui.keyboard.KeyboardCallbacks
import com.melrorio.xime.ui.keyboard.KeyboardHostFit
import com.melrorio.xime.ui.keyboard.KeyboardScreen
import com.melrorio.xime.util.FileLogger
import com.melrorio.xime.viewmodel.KeyboardUiState
import com.melrorio.xime.viewmodel.KeyboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The candidate bar's height over the keys (dp). */
private const val CANDIDATE_BAR_DP = 44

/**
 * The input method: Android binds it to a text field and shows its input view, a ComposeView. An IME window
 * has no view-tree owners of its own, so the service is the LifecycleOwner and SavedStateRegistryOwner that
 * the view needs.
 */
class XimeInputMethodService : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    val uiState = MutableStateFlow(KeyboardUiState())
    val candidateState = MutableStateFlow(CandidateState())
    internal val t9PartialSegments = mutableListOf<T9PartialSegment>()
    var keyboardCallbacks: KeyboardCallbacks? = null
    var editingCaretPos = -1
    var editingCaretInput = ""
    val mainHandler = Handler(Looper.getMainLooper())

    lateinit var rimeEngine: RimeEngine
        private set
    lateinit var predictionManager: PredictionManager
        private set
    lateinit var clipboardManager: ClipboardManager
        private set
    val clipboardItemsState = MutableStateFlow<List<ClipboardItem>>(emptyList())
    val recentClipboardItemsState = MutableStateFlow<List<ClipboardItem>>(emptyList())
    val quickSendItemsState = MutableStateFlow<List<ClipboardItem>>(emptyList())
    private var recentClipboardJob: Job? = null
    var toolPanelLoadingJob: Job? = null
    private lateinit var petOverlay: PetOverlay
    val calculatorEngine = CalculatorEngine()
    val keyboardViewModel = KeyboardViewModel()
    val schemaController = SchemaController(this)
    val sessionController = SessionController(this)
    val router = ImeKeyRouter(this)
    val voiceInput = VoiceInputController(this)

    /** Rime's deploy, running off the main thread from onCreate on. */
    lateinit var rimeStartJob: Job
        private set

    private val selectionGate = SelectionUpdateGate()
    private val selfWriteGuard = SelfWriteCaretGuard()

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        appResources = resources
        FileLogger.init(this)
        KeysConfigHelper.load(this)
        KeyTapLogger.init(this)
        rimeEngine = RimeEngine(this)
        predictionManager = PredictionManager(this)
        clipboardManager = ClipboardManager.getInstance(this)
        clipboardManager.startCapture()
        lifecycleScope.launch { clipboardManager.items.collect(ClipboardItemsCollector(this@XimeInputMethodService)) }
        lifecycleScope.launch { clipboardManager.quickSendItems.collect(QuickSendItemsCollector(this@XimeInputMethodService)) }
        ExtensionManager.init(this)
        lifecycleScope.launch { ExtensionManager.pluginEntries.collect(PluginEntriesCollector(this@XimeInputMethodService)) }
        petOverlay = PetOverlay(this, lifecycleScope)
        rimeStartJob = lifecycleScope.launch {
            RimeDeployStateUpdate(this@XimeInputMethodService, true, tr(R.string.s_zhengzaibushu))()
            schemaController.applyPageSizeSetting(SettingsPreferences.getCurrentSchema(this@XimeInputMethodService))
            val ready = withContext(Dispatchers.IO) { rimeEngine.deploy() }
            RimeDeployStateUpdate(this@XimeInputMethodService, false, if (ready) "" else tr(R.string.s_bushushibai))()
            if (ready) initRimeEngine()
        }
        lifecycleScope.launch { keyboardViewModel.page.collect { dismissOverlayIfActive(it is KeyboardPage.Overlay) } }
        logServiceInitCompleted()
    }

    /** A schema picked on the keyboard: saved as the current one, then Rime switches to it (handwriting: its page). */
    fun switchSchema(schemaId: String) {
        SettingsPreferences.setCurrentSchema(this, schemaId)
        initRimeEngine()
    }

    private var inputView: View? = null

    override fun onCreateInputView(): View = composeView { KeyboardScreen(this) }.also { inputView = it }

    /** With a physical keyboard: the candidates, floating by the caret. */
    override fun onCreateCandidatesView(): View = composeView { HardwareKeyboardCandidates(this) }

    private fun composeView(content: @Composable () -> Unit) = ComposeView(this).apply {
        // Compose looks the owners up from the root of the window that holds the view: the IME window's.
        window?.window?.decorView?.let {
            it.setViewTreeLifecycleOwner(this@XimeInputMethodService)
            it.setViewTreeSavedStateRegistryOwner(this@XimeInputMethodService)
        }
        setViewTreeLifecycleOwner(this@XimeInputMethodService)
        setViewTreeSavedStateRegistryOwner(this@XimeInputMethodService)
        setContent(content)
    }

    /** The caret's place on the screen, from the field's cursor updates (null: not known). */
    val cursorAnchor = MutableStateFlow<PointF?>(null)

    override fun onUpdateCursorAnchorInfo(info: CursorAnchorInfo) {
        val point = floatArrayOf(info.insertionMarkerHorizontal, info.insertionMarkerBottom)
        info.matrix?.mapPoints(point)
        cursorAnchor.value = if (point[0].isNaN()) null else PointF(point[0], point[1])
    }

    /**
     * A physical keyboard's keys: letters go to Rime through the router; while it composes, digits pick from the
     * page (1 to 9, then 0), arrows and page keys turn it, and space, enter and backspace act on the composition.
     * The other keys go on to the app.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val composing = rimeEngine.isComposing()
        val char = event.unicodeChar.takeIf { it > 0 && !event.isCtrlPressed && !event.isAltPressed }?.let { String(Character.toChars(it)) }
        when {
            composing && keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> router.selectCandidate((keyCode - KeyEvent.KEYCODE_1 + 10) % 10)
            composing && keyCode in listOf(KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT) -> router.pageUp()
            composing && keyCode in listOf(KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT) -> router.pageDown()
            composing && keyCode == KeyEvent.KEYCODE_DEL -> router.handleKeyPress("delete")
            composing && keyCode == KeyEvent.KEYCODE_SPACE -> router.handleKeyPress("space")
            composing && keyCode == KeyEvent.KEYCODE_ENTER -> router.handleKeyPress("enter")
            char != null && char[0].isLetter() -> router.handleKeyPress(char)
            else -> return super.onKeyDown(keyCode, event)
        }
        setCandidatesViewShown(rimeEngine.isComposing())
        return true
    }

    /**
     * The key area's height for the [requestedDp] chosen: fitted to the screen the host gives the window, under the
     * candidate bar. A host too small for it closes the resize overlay.
     */
    fun fitKeyboardHeightDp(requestedDp: Int): Int {
        val host = resources.configuration.screenHeightDp
        resizeKeyboardForHost(KeyboardHostFit.isHostConstrained(requestedDp + CANDIDATE_BAR_DP, host))
        return KeyboardHostFit.fitContentHeightDp(requestedDp, host, CANDIDATE_BAR_DP).also { logKeyboardGeometry(it, requestedDp, host) }
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        selfWriteGuard.reset()
        if (!restarting) router.resetInput()
        attribute?.let { petOverlay.startInput(it) }
    }

    override fun onWindowShown() {
        super.onWindowShown()
        petOverlay.windowShown()
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        petOverlay.windowHidden()
    }

    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        petOverlay.keyboardTop(inputView, outInsets.visibleTopInsets)
    }

    /** While the keyboard shows, newly copied text is offered in the candidate row. */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        currentInputConnection?.requestCursorUpdates(InputConnection.CURSOR_UPDATE_MONITOR)
        recentClipboardJob?.cancel()
        recentClipboardJob = lifecycleScope.launch { clipboardManager.items.collect(ClipboardRecentCollector(this@XimeInputMethodService)) }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        recentClipboardJob?.cancel()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        router.resetInput()
        petOverlay.finishInput()
        super.onFinishInput()
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (!selectionGate.tryEnter()) return
        try {
            if (selfWriteGuard.consumedBySelfWrite(oldSelStart, newSelStart, SystemClock.uptimeMillis())) return
            if (!rimeEngine.isComposing() && candidateState.value.pendingEnglishText.isEmpty()) return
            // Rime's composition stays in the candidate bar, so with no composing region in the field
            // any caret move the app didn't make leaves it behind.
            if (!shouldBreakCompositionOnSelectionChange(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)) return
            val caret = restoreCaretAfterInputBoxComposingRemoval(newSelStart, newSelEnd, candidatesStart, candidatesEnd)
            if (candidatesStart >= 0) currentInputConnection?.let { ic ->
                ic.setComposingText("", 1)
                if (caret != null) ic.setSelection(caret, caret)
            }
            router.resetInput()
            BreakPendingCompositionAction(this)()
        } finally {
            selectionGate.exit()
        }
    }

    /** The keyboard's own text box that has focus (the quick-send form's): it takes the typing instead of the field. */
    private fun focusedImeEditText(): EditText? =
        listOfNotNull(QuickSendFormEditTextHolder.editText, QuickSendFormCodeEditTextHolder.editText, ToolPanelEditTextHolder.editText)
            .firstOrNull { it.isFocused }

    /** Puts [text] into the field, where the caret moves by its length. */
    fun commitText(text: String) {
        if (text.isEmpty()) return
        focusedImeEditText()?.let {
            it.text.replace(it.selectionStart.coerceAtLeast(0), it.selectionEnd.coerceAtLeast(0), text)
            return
        }
        selfWriteGuard.noteWrite(text.length, SystemClock.uptimeMillis())
        currentInputConnection?.commitText(text, 1)
    }

    /** Deletes the character before the caret, as a backspace key does. */
    fun deleteBeforeCursor() {
        focusedImeEditText()?.let {
            val end = it.selectionEnd.coerceAtLeast(0)
            val start = if (it.selectionStart != end) it.selectionStart else (end - 1).coerceAtLeast(0)
            it.text.delete(start, end)
            return
        }
        val ic = currentInputConnection ?: return
        val selected = ic.getSelectedText(0)
        selfWriteGuard.noteWrite(-1, SystemClock.uptimeMillis())
        if (!selected.isNullOrEmpty()) ic.commitText("", 1) else ic.deleteSurroundingText(1, 0)
    }

    /** Enter: the field's own action (search, send, go …) where it has one, else a new line. */
    fun sendEnter() {
        val info = currentInputEditorInfo
        val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        val noEnterAction = (info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED && !noEnterAction) {
            currentInputConnection?.performEditorAction(action)
        } else {
            commitText("\n")
        }
    }

    /** Clears what the candidate row suggests outside a composition: recent clipboard items, completions. */
    fun dismissInlineSuggestions() {
        if (rimeEngine.isComposing()) return
        candidateState.value = candidateState.value.copy(
            candidates = emptyList(), comments = emptyList(), isShowingRecentClipboard = false, plSuggestions = emptyList(),
        )
    }

    /** Opens a tool plugin's panel over the keyboard, with the text before the caret as its context. */
    fun showToolPanel(pluginId: String) {
        val contextText = currentInputConnection?.getTextBeforeCursor(1000, 0)?.toString().orEmpty()
        val epoch = uiState.value.toolPanelRequestEpoch + 1
        uiState.value = uiState.value.copy(
            toolPanelVisible = true, toolPanelPluginId = pluginId, toolPanelRequestEpoch = epoch,
            toolPanelLoading = true, toolPanelItems = emptyList(), toolPanelUi = null, toolPanelInput = "",
        )
        ToolPanelEditTextHolder.userEdited = false
        startToolPanelLoading()
        keyboardViewModel.openOverlay(OverlayRoute.ToolPanel)
        lifecycleScope.launch(Dispatchers.IO) { openToolPanel(contextText, pluginId, epoch) }
    }

    /** The panel's spinner, which stops by itself if the plugin never answers. */
    fun startToolPanelLoading() {
        toolPanelLoadingJob?.cancel()
        toolPanelLoadingJob = lifecycleScope.launch {
            delay(15_000)
            uiState.value = uiState.value.copy(toolPanelLoading = false)
        }
    }

    fun closeToolPanel() {
        toolPanelLoadingJob?.cancel()
        uiState.value = uiState.value.copy(toolPanelVisible = false, toolPanelLoading = false)
        if ((keyboardViewModel.page.value as? KeyboardPage.Overlay)?.route == OverlayRoute.ToolPanel) keyboardViewModel.back()
    }

    /** The toolbar's plugin buttons: one for each running tool plugin. */
    fun refreshToolbarPluginButtons() {
        val running = ExtensionManager.pluginEntries.value
        refreshToolbarButtons(
            ExtensionManager.getAllInstalledPlugins().filter { running[it.id] is ToolPlugin }.map { ToolbarButtonItem.Plugin(it.id, it.name) },
        )
    }

    private var clipboardSyncJob: Job? = null

    /** With clipboard sync on, copies go out through the active sync plugin, and what it brings in joins the history. */
    fun updateClipboardSync() {
        clipboardSyncJob?.cancel()
        if (!SettingsPreferences.isClipboardSyncEnabled(this)) return
        val plugins = ExtensionManager.getEnabledClipboardSyncPlugins(this)
        val id = ActivePluginSelection.resolve(SettingsPreferences.getClipboardSyncPluginId(this), plugins.map { it.first })
        val plugin = plugins.firstOrNull { it.first == id }?.second ?: return
        clipboardSyncJob = lifecycleScope.launch(Dispatchers.IO) {
            launch {
                clipboardItemsState.map { it.firstOrNull()?.text }.filterNotNull().distinctUntilChanged().drop(1).collect { plugin.push(it) }
            }
            while (true) {
                plugin.pull().forEach { clipboardManager.capture(ClipData.newPlainText("sync", it)) }
                delay(30_000)
            }
        }
    }

    fun closeToolPanelIfPluginGone() {
        if (uiState.value.toolPanelVisible && ExtensionManager.getPluginById(uiState.value.toolPanelPluginId) == null) closeToolPanel()
    }

    /** A tool panel's result goes into the app's field, and the panel closes. */
    fun commitToolPanelItem(text: String) {
        selfWriteGuard.noteWrite(text.length, SystemClock.uptimeMillis())
        currentInputConnection?.commitText(text, 1)
        closeToolPanel()
    }

    fun endComposingInputBox() {
        currentInputConnection?.finishComposingText()
    }

    fun executeCommand(command: String) {
        when (command) {
            "show_ime_picker" -> getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
            else -> FileLogger.w("XimeInputMethodService", "executeCommand: unknown command $command")
        }
        ExecuteCommandAction(this)()
    }

    /**
     * Redraws the candidate bar from Rime's composition, or keeps the associations shown outside one;
     * the expanded candidate page stays open while the composition lasts.
     */
    fun updateUI() {
        val menu = rimeEngine.getMenuState()
        val current = candidateState.value
        candidateState.value = if (menu.input.isEmpty() && current.pendingEnglishText.isNotEmpty()) {
            current.copy(preedit = "", rawInput = "", displayText = "", isComposing = false)
        } else {
            val expanded = current.isExpanded && menu.input.isNotEmpty()
            val all = if (expanded) rimeEngine.getAllCandidates() else emptyList()
            current.copy(
                showMore = !menu.isLastPage,
                isExpanded = expanded,
                globalCandidates = all.map { it.first },
                globalComments = all.map { it.second },
                candidates = menu.candidates,
                comments = menu.comments,
                preedit = menu.preedit,
                displayText = menu.preedit,
                rawInput = menu.input,
                pageNo = menu.pageNo,
                isComposing = menu.input.isNotEmpty(),
                hasCandidates = menu.candidates.isNotEmpty(),
                isPredicting = false,
                isShowingRecentClipboard = false,
            )
        }
        candidateEngineIndices = null
        if (menu.candidates.isNotEmpty()) transformCandidates(menu)
    }

    /** For candidates a plugin rearranged: the Rime candidate each one stands for (null: the plugin's own). */
    var candidateEngineIndices: List<Int?>? = null
        private set

    /** Lets a plugin that offers it rearrange, rename or add to the candidates of the page. */
    private fun transformCandidates(menu: RimeMenuState) {
        val request = CandidateTransformRequest(
            menu.input, menu.preedit, menu.candidates.zip(menu.comments) { t, c -> CandidateTransformCandidate(t, c) },
            rimeEngine.getOption("ascii_mode"),
        )
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) { PluginManager.transformCandidates(request) }
            val items = (outcome as? CandidateTransformOutcome.Success)?.items ?: return@launch
            if (candidateState.value.candidates != menu.candidates) return@launch
            candidateEngineIndices = items.map { it.engineIndex }
            candidateState.value = candidateState.value.copy(
                candidates = items.map { it.text ?: menu.candidates.getOrElse(it.engineIndex ?: -1) { "" } },
                comments = items.map { it.comment.orEmpty() },
            )
        }
    }

    /** Opens or closes the expanded candidate page: all of Rime's candidates, past the bar's page. */
    fun setCandidatesExpanded(expanded: Boolean) {
        candidateState.value = candidateState.value.copy(isExpanded = expanded)
        updateUI()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (::rimeEngine.isInitialized) rimeEngine.release()
        if (::clipboardManager.isInitialized) clipboardManager.stopCapture()
        if (::petOverlay.isInitialized) petOverlay.close()
        super.onDestroy()
    }
}
