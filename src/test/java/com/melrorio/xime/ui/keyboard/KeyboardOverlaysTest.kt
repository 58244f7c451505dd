/*
 * Drives the keyboard's overlays and pages end to end through an ImeHost under Robolectric. Each
 * step taps a Compose node found by its text or content description, then idles the host so the
 * service and the edited field catch up. Every test builds a fresh ImeHost and checks one outcome:
 * the field, the system clipboard, Rime's schema, the saved settings or the view model's page.
 * Some steps keep process-wide state (clipboard history, the Rime schema) from carrying into later
 * tests.
 */
package com.melrorio.xime.ui.keyboard

import android.content.ClipboardManager
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.melrorio.xime.ImeHost
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardOverlaysTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Returns a tap function bound to host. It clicks the last node in the unmerged tree whose
     * text or content description equals the label, then idles host so the click's effects land
     * before the next step.
     */
    private fun tapper(host: ImeHost) = { label: String ->
        rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).onLast().performClick()
        host.idle()
    }

    @Test
    fun theEditPageMovesSelectsCopiesCutsAndPastes() {
        val host = ImeHost()
        val tap = tapper(host)
        // The copies stay out of the clipboard history, which outlives the test, so later tests' candidate rows don't offer them.
        host.service.clipboardManager.stopCapture()
        host.field.setText("hello")
        host.field.setSelection(5)
        tap(tr(R.string.s_bianji))
        tap(tr(R.string.s_guangbiaozuoyi))
        tap(tr(R.string.s_guangbiaozuoyi))
        tap(tr(R.string.s_xuanze))
        tap(tr(R.string.s_guangbiaozuoyi))
        // Traced from the caret at 5: the first two s_guangbiaozuoyi taps leave it at 3. After
        // s_xuanze, the next tap moves only the end to 2, so start 3 and end 2 are expected.
        assertEquals(3 to 2, host.field.selectionStart to host.field.selectionEnd)
        tap(tr(R.string.s_fuzhi))
        val clipboard = host.service.getSystemService(ClipboardManager::class.java)!!
        // The selection spans index 2 to 3 of "hello", so the copy holds "l".
        assertEquals("l", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        tap(tr(R.string.s_quanxuan))
        tap(tr(R.string.s_jianqie))
        // Selecting everything and then cutting empties the field and puts the whole "hello" on
        // the clipboard.
        assertEquals("" to "hello", host.field.text.toString() to clipboard.primaryClip?.getItemAt(0)?.text.toString())
        tap(tr(R.string.s_zhantie))
        // Pasting brings back exactly what the cut took.
        assertEquals("hello", host.field.text.toString())
    }

    @Test
    fun theSchemaListSwitchesRimesSchema() {
        val host = ImeHost()
        val tap = tapper(host)
        tap(tr(R.string.s_fangan))
        tap("stroke")
        assertEquals("stroke", host.service.rimeEngine.getCurrentSchema())
        assertEquals("stroke", SettingsPreferences.getCurrentSchema(host.service))
        // Picking stroke from the list also moves the main page to the STROKE layout.
        assertEquals(KeyboardPage.Main(MainType.STROKE), host.service.keyboardViewModel.page.value)
        // Rime keeps the schema last chosen for the whole process: the next tests start on pinyin again.
        host.service.rimeEngine.switchSchema(SettingsPreferences.DEFAULT_SCHEMA)
    }

    @Test
    fun splitWordsChipsPickCharactersByTapAndSwipe() {
        val host = ImeHost()
        val tap = tapper(host)
        // The overlay is opened straight from the view model with two space-separated words. The
        // taps below then hit single-character chips.
        host.service.keyboardViewModel.openOverlay(OverlayRoute.SplitWords("你好 世界"))
        host.idle()
        tap("好")
        tap("界")
        // Each tapped chip is appended in tap order.
        assertEquals("好界", host.field.text.toString())
        // A swipe from 你 to 世 adds the run between, in the text's order.
        val from = rule.onAllNodes(hasText("你"), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.center
        val to = rule.onAllNodes(hasText("世"), useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.center
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { swipe(from, to, 300) }
        host.idle()
        assertEquals("你好世界", host.field.text.toString())
    }

    @Test
    fun theMenuOpensSettingsAndTheResizeOverlayChangesAndKeepsTheKeyboardHeight() {
        val host = ImeHost()
        val tap = tapper(host)
        // Reads the layout height of the parent of the first "q" node. It is measured once before
        // the resize and once after.
        val keyHeight = { rule.onAllNodes(hasText("q"), useUnmergedTree = true).onFirst().fetchSemanticsNode().layoutInfo.parentInfo!!.height }
        val before = keyHeight()
        tap(tr(R.string.s_gengduo))
        tap(tr(R.string.s_shezhi))
        // Robolectric records started activities, so this checks that the menu's settings entry
        // launched SettingsActivity.
        assertEquals(SettingsActivity::class.java.name, shadowOf(host.service.application).nextStartedActivity.component?.className)
        tap(tr(R.string.s_gengduo))
        tap(tr(R.string.s_jianpandiaojie))
        assertTrue(host.service.uiState.value.showKeyboardResize)
        // The top edge (under the candidate bar) dragged up makes the keys taller.
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { swipe(Offset(centerX, 60.dp.toPx()), Offset(centerX, 20.dp.toPx()), 300) }
        host.idle()
        // The confirm button is found by its content description and clicked on its first match,
        // not through tap.
        rule.onAllNodes(hasContentDescription(tr(R.string.s_queding))).onFirst().performClick()
        host.idle()
        // After confirming, the resize overlay must be closed and the stored height must be over
        // 208 dp. This shows the drag was saved, not only shown.
        assertTrue(!host.service.uiState.value.showKeyboardResize && SettingsPreferences.getKeyboardSize(host.service).heightDp > 208)
        // The re-measured key must be taller than before the resize.
        assertTrue(keyHeight() > before)
    }

    @Test
    fun aPhysicalKeyboardComposesInTheFloatingBarAndADigitCommits() {
        val host = ImeHost()
        // The candidates view is shown first, so the composing text and candidates are drawn in
        // it.
        host.showCandidatesView()
        for (code in listOf(KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_O)) {
            // Each letter's onKeyDown must return true, meaning the service consumed the key.
            assertTrue(host.service.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)))
        }
        host.idle()
        // fetchSemanticsNode throws when no node matches, so this line asserts that candidate "1
        // 你好" is shown.
        rule.onAllNodes(hasText("1 你好"), useUnmergedTree = true).onFirst().fetchSemanticsNode()
        // The digit 1 commits the candidate numbered 1.
        host.service.onKeyDown(KeyEvent.KEYCODE_1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        host.idle()
        assertEquals("你好", host.field.text.toString())
    }
}
