package com.melrorio.xime.ui.keyboard

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.melrorio.xime.ImeHost
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.viewmodel.ShiftMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun theKeyWidgetsTypeShiftPickFromTheCandidatePageAndOpenPages() {
        val host = ImeHost()
        val tap = { label: String ->
            rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).onLast().performClick()
            host.idle()
        }
        tap(tr(R.string.s_biaoqing))
        assertEquals(OverlayRoute.Emoji, (host.service.keyboardViewModel.page.value as KeyboardPage.Overlay).route)
        tap(tr(R.string.action_back))

        "nihao".forEach { tap(it.toString()) }
        tap(tr(R.string.s_gengduohouxuan))
        val state = host.service.candidateState.value
        assertTrue(state.isExpanded && state.globalCandidates.size > state.candidates.size)
        tap("你好")
        assertEquals("你好", host.field.text.toString())

        tap("⇧")
        tap("A")
        assertEquals("A" to ShiftMode.OFF, host.service.candidateState.value.rawInput to host.service.uiState.value.shiftMode)
        // Two taps within the double-tap time lock the case.
        rule.mainClock.advanceTimeBy(500)
        tap("⇧")
        tap("⇧")
        assertEquals(ShiftMode.CAPS, host.service.uiState.value.shiftMode)

        host.service.rimeEngine.switchSchema("stroke")
        host.service.sessionController.updateSchemaName()
        host.idle()
        assertEquals(KeyboardPage.Main(MainType.STROKE), host.service.keyboardViewModel.page.value)
        listOf("一", "丨").forEach(tap)
        assertEquals("hs", host.service.candidateState.value.rawInput)
    }
}
