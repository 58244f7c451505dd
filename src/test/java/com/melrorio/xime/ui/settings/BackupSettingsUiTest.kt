/*
 * Renders the backup and clipboard-sync settings screens with plugins installed from test
 * resources. The plugin work is not waited on directly. Instead, waitFor polls the semantics tree
 * for the text that each step shows, and the next click happens only after that.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.rime.RimeEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupSettingsUiTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Resolves /plugins/<name> on the test classpath and blocks until installPlugin returns. The
     * !! makes a missing resource or a null result fail the test.
     */
    private fun install(name: String) =
        runBlocking { ExtensionManager.installPlugin(context, File(javaClass.getResource("/plugins/$name")!!.toURI())) }!!

    /**
     * Polls for up to 30 seconds, matching the text as a substring.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps through the action, as a snackbar may lie over the node. */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun backupPageBacksUpThroughThePluginAndRestoresFromItsList() {
        // Rime must deploy before the backup runs. The engine is released at the end of the test.
        val engine = RimeEngine(context).apply { assertTrue(deploy()) }
        install("sample-backup")
        // All four callbacks are empty, so no navigation leaves this screen during the test.
        compose.setContent { BackupSettingsContent({}, {}, {}, {}) }
        waitFor(tr(R.string.s_lijibeifen))
        click(tr(R.string.s_lijibeifen))
        waitFor(tr(R.string.s_beifenwancheng))
        click(tr(R.string.s_beifenjilu))
        // The substring "backup-" waits for an entry to appear in the backup list.
        waitFor("backup-")
        click(tr(R.string.s_huifu))
        // A second s_huifu node appears after the first tap; the last one is clicked before the
        // restore completes.
        compose.onAllNodesWithText(tr(R.string.s_huifu)).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(tr(R.string.s_huifuwancheng_zhongqiyingyongh_d8f09))
        engine.release()
    }

    @Test
    fun clipboardSyncPageListsTheSyncPlugin() {
        install("sample-clipboard-sync")
        compose.setContent { ClipboardSyncSettingsContent(onBack = {}, onNavigateToMarket = {}) }
        // The installed plugin is listed under its own display name.
        compose.onNodeWithText("Sample Clipboard Sync").assertExists()
    }
}
