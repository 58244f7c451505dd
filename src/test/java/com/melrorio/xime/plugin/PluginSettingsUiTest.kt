/*
 * Installs the sample-tool plugin from test resources, renders PluginSettingsContent for it and
 * edits the form. It then checks that the values land in PrefsPluginConfigStore and that the
 * plugin's generate action uses the new prefix.
 */
package com.melrorio.xime.plugin

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melrorio.xime.plugin.core.api.ToolPlugin
import com.melrorio.xime.plugin.core.config.PrefsPluginConfigStore
import com.melrorio.xime.ui.settings.PluginSettingsContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginSettingsUiTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun settingsFormSavesWhatThePluginReads() {
        val context = RuntimeEnvironment.getApplication()
        val source = File(javaClass.getResource("/plugins/sample-tool")!!.toURI())
        // installPlugin suspends and gives null when it fails, hence runBlocking and !!.
        val id = runBlocking { ExtensionManager.installPlugin(context, source) }!!.id
        compose.setContent { PluginSettingsContent(id, onBack = {}) }
        // The form appears asynchronously, so the test waits for the Prefix field before editing.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Prefix").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Prefix").performTextReplacement("@")
        // Clicking the fancy option stores mode straight away, with no separate save step.
        compose.onNodeWithText("fancy").performClick()
        assertEquals("fancy", PrefsPluginConfigStore(context, id).get("mode"))
        val tool = ExtensionManager.getPluginById(id) as ToolPlugin
        runBlocking {
            // The input x with the saved prefix @ gives @x on generate.
            tool.onPanelInput("", "x")
            tool.onPanelAction("generate")
            assertEquals("@x", tool.getPanelState("")!!.items.single().text)
        }
    }
}
