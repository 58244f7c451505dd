package com.melrorio.xime.ui.keyboard

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.melrorio.xime.ImeHost
import com.melrorio.xime.R
import com.melrorio.xime.handwriting.installStandInModel
import com.melrorio.xime.handwriting.written
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.HANDWRITING_SCHEMA_ID
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.settings.SettingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Writes the stand-in model's character [c] on [host]'s keyboard page (below the candidate bar), each stroke in
 * small moves, and waits (up to 10 s) for the candidates that the engine reads off the main thread to change.
 */
fun ComposeTestRule.write(host: ImeHost, c: String) {
    val before = host.service.candidateState.value.candidates
    val top = onRoot().fetchSemanticsNode().size.height - (PAGE_HEIGHT.value + 4f) * host.activity.resources.displayMetrics.density
    for (stroke in written(c, 30f, top + 10f, 100f)) onRoot().performTouchInput {
        down(Offset(stroke[0].first, stroke[0].second))
        stroke.zipWithNext { (x0, y0), (x1, y1) -> for (k in 1..4) moveTo(Offset(x0 + (x1 - x0) * k / 4, y0 + (y1 - y0) * k / 4)) }
        up()
    }
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); host.service.candidateState.value.candidates != before }
    // The reading of an earlier stroke may have come first: the last one's follows.
    Thread.sleep(300)
    waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class HandwritingKeyboardTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun ImeHost.tap(label: String) {
        rule.onAllNodes(hasText(label), useUnmergedTree = true).onFirst().performClick()
        idle()
    }

    /** Waits (up to 10 s) for [first] to lead the candidates that the engine reads off the main thread. */
    private fun ImeHost.assertFirstCandidate(first: String) {
        runCatching { rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); service.candidateState.value.candidates.firstOrNull() == first } }
        assertEquals(first, service.candidateState.value.candidates.firstOrNull())
    }

    @Test
    fun theHandwritingSchemaShowsThePageWhoseWritingIsCommittedAndWhoseKeysAct() {
        val host = ImeHost()
        val pages = host.service.keyboardViewModel.page
        // Without the model the letters stay and the keyboard asks for it.
        host.service.switchSchema(HANDWRITING_SCHEMA_ID)
        assertEquals(tr(R.string.s_qingxianxiazaishouxiemoxing), ShadowToast.getTextOfLatestToast())
        assertEquals(KeyboardPage.Main(MainType.FULL), pages.value)

        installStandInModel()
        // Picked in the toolbar's schema list.
        host.tap(tr(R.string.s_fangan))
        host.tap(tr(R.string.s_shouxie))
        assertEquals(KeyboardPage.Main(MainType.HANDWRITING), pages.value)
        rule.write(host, "十")
        host.assertFirstCandidate("十")
        host.tap("十")
        assertEquals("十", host.field.text.toString())

        // Two characters written one after the other, with a pause between them, come as one candidate.
        rule.write(host, "口")
        Thread.sleep(400)
        rule.write(host, "山")
        host.assertFirstCandidate("口山")
        host.tap("口山")
        host.tap("？")
        assertEquals("十口山？", host.field.text.toString())
        host.tap(tr(R.string.s_shanchu))
        assertEquals("十口山", host.field.text.toString())
        host.tap("ABC")
        assertEquals(KeyboardPage.Main(MainType.FULL), pages.value)
        assertEquals(SettingsPreferences.DEFAULT_SCHEMA, SettingsPreferences.getCurrentSchema(host.service))
    }

    @Test
    fun theLookupPadOffersTheWrittenCharacter() {
        installStandInModel()
        val host = ImeHost()
        host.tap(tr(R.string.s_gengduo))
        host.tap(tr(R.string.s_shouxiezhaozi))
        rule.write(host, "王")
        host.assertFirstCandidate("王")
        host.tap("王")
        assertEquals("王", host.field.text.toString())
        host.tap(tr(R.string.s_fanhui))
        assertEquals(OverlayRoute.Menu, (host.service.keyboardViewModel.page.value as KeyboardPage.Overlay).route)
    }
}
