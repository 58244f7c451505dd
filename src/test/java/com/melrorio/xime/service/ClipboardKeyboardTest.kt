/*
 * Checks that text put on the system clipboard reaches the keyboard twice: first as a shortened
 * suggestion in the candidate row, then as a full entry in the clipboard overlay. Both waits share
 * one 30-second deadline, and the overlay entry is clicked through Compose, so the field ends up
 * holding the text twice.
 */
package com.melrorio.xime.service

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrorio.xime.ImeHost
import com.melrorio.xime.keyboard.OverlayRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardKeyboardTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun copiedTextIsOfferedInTheCandidateRowAndTheOverlay() {
        val host = ImeHost()
        host.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "copied words"))
        val deadline = System.currentTimeMillis() + 30_000
        // The item list must fill before the candidate row switches to recent-clipboard mode; if
        // the deadline passes, both loops stop and the assertions fail instead of hanging.
        while (host.service.clipboardItemsState.value.isEmpty() && System.currentTimeMillis() < deadline) host.idle()
        while (!host.service.candidateState.value.isShowingRecentClipboard && System.currentTimeMillis() < deadline) host.idle()
        // The row shows a shortened label: "copied words" becomes its first eight characters plus
        // "...". Selecting it still commits the full text, as the next assertion shows.
        assertEquals(listOf("copied w..."), host.service.candidateState.value.candidates)
        host.service.router.selectCandidate(0)
        host.idle()
        assertEquals("copied words", host.field.text.toString())

        host.service.keyboardViewModel.openOverlay(OverlayRoute.Clipboard())
        host.idle()
        rule.onNodeWithText("copied words").performClick()
        host.idle()
        // The overlay entry is inserted after the first commit, so the field holds the text twice.
        assertEquals("copied wordscopied words", host.field.text.toString())
    }
}
