/*
 * Drives the input method service through its key router as a user would and checks what reaches
 * the host's field and candidate state. The tests cover pinyin composition through Rime, direct
 * digits and punctuation, an arithmetic candidate, English completion in ascii mode, and the rule
 * that only caret moves the user makes end a composition.
 */
package com.melrorio.xime.service

import com.melrorio.xime.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImeServiceTest {
    /**
     * Presses every key through the router, then idles once so queued work settles before the
     * caller asserts.
     */
    private fun ImeHost.keys(vararg keys: String) {
        keys.forEach { service.router.handleKeyPress(it) }
        idle()
    }

    @Test
    fun typesPinyinThroughRimeAndCommitsDigitsDirectly() {
        val host = ImeHost()
        host.keys("n", "i", "h", "a", "o")
        val state = host.service.candidateState.value
        assertEquals("ni hao", state.displayText)
        assertTrue(state.candidates.contains("你好"))
        host.service.router.selectCandidate(state.candidates.indexOf("你好"))
        host.idle()
        assertEquals("你好", host.field.text.toString())
        assertTrue(host.service.candidateState.value.candidates.isEmpty())

        // Trace: "ni" plus space commits 你, the "7" is removed again by "delete", and "," lands as
        // the full-width "，".
        host.keys("n", "i", "space", "7", "delete", ",")
        assertEquals("你好你，", host.field.text.toString())
        host.keys("1", "+", "2")
        // Typing "1+2" offers its result "3" as the only candidate. After choosing it and pressing
        // delete twice, the field holds the typed expression and no candidates are left.
        assertEquals(listOf("3"), host.service.candidateState.value.candidates)
        host.service.router.selectCandidate(0)
        host.keys("delete", "delete")
        assertEquals("你好你，1+2", host.field.text.toString())
        assertTrue(host.service.candidateState.value.candidates.isEmpty())
    }

    @Test
    fun englishWordsAreLearnedAndCompleted() {
        val host = ImeHost()
        // In ascii mode, "hello" committed with space is learned, so the prefix "he" is completed
        // with that word only.
        host.service.rimeEngine.setOption("ascii_mode", true)
        host.keys("h", "e", "l", "l", "o", "space", "h", "e")
        assertEquals(listOf("hello"), host.service.candidateState.value.candidates)
        host.service.router.selectCandidate(0)
        host.idle()
        // The field reads "hello hello", so the typed "he" does not remain beside the completion.
        assertEquals("hello hello", host.field.text.toString())
    }

    @Test
    fun aCaretMoveByTheUserEndsTheCompositionButTheAppsOwnWritesDoNot() {
        val host = ImeHost()
        host.keys("a", "b", "c", "d")
        // The service's own commit makes the following caret update from 0 to 1 count as its own
        // write, so composition survives it.
        host.service.commitText("x")
        host.service.onUpdateSelection(0, 0, 1, 1, -1, -1)
        assertTrue(host.service.rimeEngine.isComposing())
        // A move back to 0 with no write before it counts as the user's, so composition ends and
        // the display text clears.
        host.service.onUpdateSelection(1, 1, 0, 0, -1, -1)
        host.idle()
        assertTrue(!host.service.rimeEngine.isComposing())
        assertEquals("", host.service.candidateState.value.displayText)
    }
}
