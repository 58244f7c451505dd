/*
 * Renders single settings screens with a compose rule and checks that their effects reach Rime,
 * files on disk or a live ImeHost. page is Compose state, so setting it inside a test swaps
 * setContent between two screens without a second setContent. candidatesFor types through the
 * host's router, reads the candidates, then deletes the same number of keys. Slow steps such as
 * deploying are awaited with waitForText, which polls for a text for up to 20 seconds.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.melrorio.xime.ImeHost
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.util.FileLogger
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Compose state: assigning page recomposes the content set earlier in the test.
     */
    private var page by mutableIntStateOf(0)

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sends each character as a key press, idles, and reads the candidates. It then presses delete
     * once per key, so the composition is empty before the next call.
     */
    private fun ImeHost.candidatesFor(keys: String): List<String> {
        keys.forEach { service.router.handleKeyPress("$it") }
        idle()
        return service.candidateState.value.candidates.also { repeat(keys.length) { service.router.handleKeyPress("delete") } }
    }

    @Test
    fun tickedSchemaIsDeployedWithTheChosenPageSize() {
        // librime takes its user folder when it loads its modules: start it afresh on this test's folder.
        RimeEngine(ctx).release()
        // Page 0 sets the page size; page 1 ticks and deploys the schema.
        rule.setContent { if (page == 0) LayoutDisplaySettingsContent {} else SchemaSettingsContent({}, {}, {}, {}, {}) }
        // Opens the candidates-per-page setting and picks 7.
        rule.onNodeWithText(tr(R.string.s_meiyehouxuancishu), substring = true).performClick()
        rule.onNodeWithText("7").performClick()
        page = 1
        // Clicks the toggle whose sibling carries the schema's name, scrolling it into view first.
        rule.onNode(isToggleable() and hasAnySibling(hasText("luna_pinyin_simp")), useUnmergedTree = true).performScrollTo().performClick()
        rule.onNodeWithText(tr(R.string.s_bushufangan)).performScrollTo().performClick()
        waitForText(tr(R.string.s_bushuchenggong))
        assertTrue("luna_pinyin_simp" in SchemaManager.getEnabledSchemas(ctx))
        // A fresh engine must list the schema, deploy it, and then show 7 candidates for "ni", the
        // chosen page size.
        val engine = RimeEngine(ctx)
        assertTrue("luna_pinyin_simp" in engine.getAvailableSchemas())
        assertTrue(engine.deploy())
        "ni".forEach { engine.processKey(it.code) }
        assertEquals(7, engine.getMenuState().candidates.size)
    }

    @Test
    fun userDictionaryWordsAndCustomPhrasesReachTheKeyboard() {
        val host = ImeHost()
        rule.setContent { if (page == 0) UserDictContent {} else CustomPhraseSettingsContent {} }
        waitForText("luna_pinyin")
        // Opens the luna_pinyin dictionary before adding a word to it.
        rule.onNodeWithText("luna_pinyin").performClick()
        addEntry(tr(R.string.s_tianjiacitiao), "测试词", "ce shi ci")
        // The added word comes first for its code typed without spaces.
        assertEquals("测试词", host.candidatesFor("ceshici").first())
        // Deletes the first entry and confirms, then waits for the empty-list text.
        rule.onAllNodesWithContentDescription(tr(R.string.s_shanchu))[0].performClick()
        rule.onNodeWithText(tr(R.string.s_queding)).performClick()
        waitForText(tr(R.string.s_zanwucitiao))
        assertFalse("测试词" in host.candidatesFor("ceshici"))

        page = 1
        addEntry(tr(R.string.s_tianjiakuaijieduanyu), "新短语", "xdy")
        // The phrase is stored as one tab-separated line: word, code, then 1.
        assertEquals("新短语\txdy\t1\n", customPhraseFile(ctx).readText())
        // Redeploys, so Rime loads the new phrase before it is typed.
        RimeEngine(ctx).deploy()
        assertEquals("新短语", host.candidatesFor("xdy").first())
    }

    /**
     * Opens the add dialog by its content description, fills the two fields found by their labels,
     * and confirms. It returns once the word shows in the list.
     */
    private fun addEntry(addTitle: String, word: String, code: String) {
        rule.onNodeWithContentDescription(addTitle).performClick()
        rule.onNodeWithText(tr(R.string.s_duanyu)).performTextInput(word)
        rule.onNodeWithText(tr(R.string.s_bianma)).performTextInput(code)
        rule.onNodeWithText(tr(R.string.s_tianjia)).performClick()
        waitForText(word)
    }

    @Test
    fun fileBrowserOpensAndDeletesRimeFiles() {
        // Writes a file in a subfolder of the Rime folder for the browser to list.
        val file = File(SchemaManager.getRimeDir(ctx), "notes/a.txt").apply { parentFile!!.mkdirs(); writeText("hello rime") }
        rule.setContent { RimeFileBrowserContent {} }
        // Folders are listed by name with a trailing slash.
        rule.onNodeWithText("notes/").performClick()
        rule.onNodeWithText("a.txt").performClick()
        rule.onNodeWithText("hello rime").assertExists()
        // Goes back from the file's text to the list, where the delete is offered.
        rule.onNodeWithContentDescription(tr(R.string.s_fanhui)).performClick()
        rule.onNodeWithContentDescription(tr(R.string.s_shanchu)).performClick()
        rule.onNodeWithText(tr(R.string.s_queding)).performClick()
        rule.onNodeWithText("a.txt").assertDoesNotExist()
        assertFalse(file.exists())
    }

    @Test
    fun logViewerShowsAndClearsTheLogAndStorageClearsTheCache() {
        FileLogger.init(ctx)
        FileLogger.i("Test", "logged line")
        // A 2048-byte file in the cache folder gives the storage screen something to clear.
        val cached = File(ctx.cacheDir, "tmp.bin").apply { writeBytes(ByteArray(2048)) }
        rule.setContent { if (page == 0) LogViewerScreen {} else StorageSpaceScreen({}, {}) }
        rule.onNodeWithText("logged line", substring = true).assertExists()
        rule.onNodeWithText(tr(R.string.s_qingkong)).performClick()
        // Clearing empties the log file; it does not delete it.
        assertEquals("", FileLogger.logFile!!.readText())
        page = 1
        // Waits until the cache row's text, followed by " · ", is shown.
        waitForText(tr(R.string.s_huancun) + " · ")
        // The fifth s_qingchu node is the one whose confirmation deletes the cache file.
        rule.onAllNodesWithText(tr(R.string.s_qingchu))[4].performScrollTo().performClick()
        rule.onNodeWithText(tr(R.string.s_queding)).performClick()
        assertFalse(cached.exists())
    }
}
