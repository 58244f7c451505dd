/*
 * Exercises the number and symbol panels and the symbol overlay from the letter page, through one
 * ImeHost. It checks the field text, the view model's page and the recent-symbol store. Unlike the
 * other keyboard tests, node here takes the first match. A second test calls the pure layout
 * helpers splitRowForLandscape and mirrorColumnsForEntryPosition with small literal rows.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.melrorio.xime.ImeHost
import com.melrorio.xime.R
import com.melrorio.xime.data.RecentUsageStore
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.keyboard.PanelType
import com.melrorio.xime.settings.PanelLayoutConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelPagesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun theNumberAndSymbolPagesOpenFromTheLetterPageCommitAndGoBack() {
        val host = ImeHost()
        // Reads the current page at call time, so each assert sees the state after the latest
        // idle.
        val page = { host.service.keyboardViewModel.page.value }
        val node = { label: String -> rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).onFirst() }
        val tap = { label: String -> node(label).performClick(); host.idle() }
        // Opening the number panel keeps FULL as the main type, which is the page the panel
        // returns to.
        tap("123")
        assertEquals(KeyboardPage.Panel(PanelType.NUMBER, MainType.FULL), page())
        tap("7")
        tap("符")
        assertEquals(KeyboardPage.Panel(PanelType.COMMON_SYMBOL, MainType.FULL), page())
        tap("，")
        tap(tr(R.string.s_fanhuizimujianpan))
        assertEquals(KeyboardPage.Main(MainType.FULL), page())
        // The digit and the full-width comma were both committed, in tap order.
        assertEquals("7，", host.field.text.toString())

        val openSymbols = {
            node(tr(R.string.keyboard_space)).performTouchInput { swipeUp(centerY, centerY - 60.dp.toPx()) }
            host.idle()
        }
        openSymbols()
        assertEquals(OverlayRoute.Symbol, (page() as KeyboardPage.Overlay).route)
        // Switches the overlay to the 数学 tab before picking two symbols.
        tap("数学")
        tap("√")
        tap("∞")
        tap(tr(R.string.s_shanchu))
        // The delete removes the last committed symbol, ∞, from the field. It does not remove ∞
        // from the recent list checked below.
        assertEquals("7，√", host.field.text.toString())
        tap(tr(R.string.s_fanhui))
        assertEquals(KeyboardPage.Main(MainType.FULL), page())
        // The recent page, first, now holds the picks, newest first.
        assertEquals(listOf("∞", "√"), RecentUsageStore.get(host.service, "recent_symbols"))
        openSymbols()
        // The reopened overlay starts on the recent page, so ∞ is on screen without switching
        // tabs.
        node("∞").assertExists()
    }

    @Test
    fun panelRowsSplitForLandscapeAndTheBackKeyMovesUnlessKeptOnTheLeft() {
        // An odd count puts the extra key in the first half: five keys split into three and two.
        assertEquals(listOf("1", "2", "3") to listOf("4", "5"), splitRowForLandscape(listOf("1", "2", "3", "4", "5")))
        val layout = PanelLayoutConfig(true, rows = listOf(listOf("1"), listOf("sym", "0")), left = listOf(listOf("+", "-"), listOf("abc")))
        val moved = mirrorColumnsForEntryPosition(layout, backKeyOnLeft = false)
        // Traced: left's last row ["abc"] and the first key "sym" of rows' last row trade places.
        // This gives left [["+","-"],["sym"]] and rows [["1"],["abc","0"]].
        assertEquals(listOf(listOf("+", "-"), listOf("sym")) to listOf(listOf("1"), listOf("abc", "0")), moved.left to moved.rows)
        // With the back key kept on the left, the layout comes back equal and unchanged.
        assertEquals(layout, mirrorColumnsForEntryPosition(layout, backKeyOnLeft = true))
        // A bottom entry of several keys or an empty last row has nothing to swap.
        val several = layout.copy(left = listOf(listOf("abc", "x")))
        assertEquals(several, mirrorColumnsForEntryPosition(several, false))
        val emptyRow = layout.copy(rows = listOf(emptyList()))
        assertEquals(emptyRow, mirrorColumnsForEntryPosition(emptyRow, false))
    }
}
