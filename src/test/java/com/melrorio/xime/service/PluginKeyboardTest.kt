/*
 * Installs sample plugins from test resources and checks three ways they reach the keyboard: a
 * toolbar tool panel whose generate step writes into the field, a plugin that appends its own
 * candidate to Rime's list, and an emoji overlay. Plugin results arrive asynchronously, so each
 * test polls host.idle() or the Compose rule under a 30-second limit before asserting.
 */
package com.melrorio.xime.service

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrorio.xime.ImeHost
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.plugin.ExtensionManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginKeyboardTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The plugin folder is resolved relative to the working directory, and installation blocks
     * until it finishes.
     */
    private fun ImeHost.install(name: String) = runBlocking { ExtensionManager.installPlugin(activity, File("src/test/resources/plugins/$name")) }

    @Test
    fun toolPanelGeneratesIntoTheField() {
        val host = ImeHost()
        host.install("sample-tool")
        host.idle()
        // The install registers exactly one toolbar plugin, with the id "sample.tool".
        assertEquals(listOf("sample.tool"), host.service.uiState.value.toolbarPlugins.map { it.id })
        host.service.commitText("abc")
        host.service.showToolPanel("sample.tool")
        val deadline = System.currentTimeMillis() + 30_000
        // The panel loads asynchronously, so the loop idles until the loading flag clears or 30
        // seconds pass.
        while (host.service.uiState.value.toolPanelLoading && System.currentTimeMillis() < deadline) host.idle()
        // The panel takes the text committed just before, "abc", as its input, and its UI carries
        // two labelled elements.
        assertEquals("abc", host.service.uiState.value.toolPanelInput)
        assertEquals(listOf("ABC", "Go"), host.service.uiState.value.toolPanelUi.orEmpty().mapNotNull { it.label })
        // The request epoch is read from the current state and passed to the generate call, so
        // that call is tied to this opening of the panel.
        val epoch = host.service.uiState.value.toolPanelRequestEpoch
        // The generate call runs on the IO dispatcher while the test thread keeps idling the main
        // looper until the job completes, so any work it hands to the main thread can run.
        val generate = host.service.lifecycleScope.launch(Dispatchers.IO) { host.service.runToolPanelGenerate("sample.tool", "abc", epoch) }
        while (!generate.isCompleted) host.idle()
        // Afterwards the field holds the plugin's output and the panel is hidden.
        assertEquals("abc>abc", host.field.text.toString())
        assertFalse(host.service.uiState.value.toolPanelVisible)
    }

    @Test
    fun aPluginRearrangesTheCandidatesAndItsTextIsCommitted() {
        val host = ImeHost()
        host.install("sample-tool")
        "nihao".forEach { host.service.router.handleKeyPress(it.toString()) }
        val deadline = System.currentTimeMillis() + 30_000
        // candidateEngineIndices stays null until the plugin has reworked the list, so the test
        // waits for it to be set.
        while (host.service.candidateEngineIndices == null && System.currentTimeMillis() < deadline) host.idle()
        val shown = host.service.candidateState.value.candidates
        // The plugin's entry is placed last, and selecting it commits exactly its text.
        assertEquals("你好0", shown.last())
        host.service.router.selectCandidate(shown.lastIndex)
        host.idle()
        assertEquals("你好0", host.field.text.toString())
    }

    @Test
    fun emojiOverlayCommitsAnEmoji() {
        val host = ImeHost()
        host.install("sample-emoji")
        host.service.keyboardViewModel.openOverlay(OverlayRoute.Emoji)
        host.idle()
        // The emoji data comes from the plugin asynchronously, so the existence check is retried
        // until the node appears.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText("🐱").assertExists() }.isSuccess }
        rule.onNodeWithText("🐱").performClick()
        assertEquals("🐱", host.field.text.toString())
    }
}
