/*
 * Loads KeysConfigHelper's keyboard configuration from the shipped defaults and from a user file
 * at rime/xime.yaml, then reads rows, gestures, key style and palette colours. Values are read
 * through getters after load(), so each test writes or removes the user file first and then calls
 * load; the second test deletes its file at the end.
 */
package com.melrorio.xime.settings

import androidx.compose.ui.graphics.Color
import com.melrorio.xime.ui.theme.keyboardPalette
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeysConfigHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The parent folder is created up front so writeText works.
     */
    private val userFile = File(app.filesDir, "rime/xime.yaml").apply { parentFile!!.mkdirs() }

    @Test
    fun theShippedConfigGivesRowsGesturesAndColours() {
        KeysConfigHelper.load(app)
        // In non-English mode the first row holds ten letters, the fourth row is stretched and the
        // grid has ten columns.
        val rows = KeysConfigHelper.getQwertyRows(isAsciiMode = false)!!
        assertEquals(listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"), rows.rows[0].keys)
        assertEquals(RowAlign.STRETCH, rows.rows[3].align)
        assertEquals(10, rows.columns)
        assertEquals("1", KeysConfigHelper.getGestureFor("qwerty", "q")!!.swipeUp!!.value)
        // English mode looks in the _ascii section first, then in the section itself.
        assertEquals("，" to ",", KeysConfigHelper.getGestureFor("qwerty", "comma")!!.tap!!.label to KeysConfigHelper.getGestureFor("qwerty", "comma", true)!!.tap!!.label)
        // Shift is 1.5 key widths wide in English mode.
        assertEquals(1.5f, KeysConfigHelper.getGestureFor("qwerty", "shift", true)!!.width)
        // The light background and dark bubble colours come from the shipped configuration.
        assertEquals(Color(0xFFE3E4E8), keyboardPalette(app, dark = false).keyboardBackgroundColor)
        assertEquals(Color(0xFF5F6368), keyboardPalette(app, dark = true).bubbleBgColor)
    }

    @Test
    fun aUserFileOverridesTheSectionsItHasAndABrokenOneIsSkipped() {
        // The file sets only style.key, with corner radius 12 and spacing_x 1 for qwerty.
        userFile.writeText("style:\n  key: { corner_radius: 12, spacing_overrides: { qwerty: { spacing_x: 1 } } }\n")
        KeysConfigHelper.load(app)
        val keys = KeysConfigHelper.getKeyboardKeyConfig()
        assertEquals(12, keys.cornerRadius)
        // The y spacing of 4 is not set in the user file, and the row count of 4 is unchanged
        // because the file has no rows.
        assertEquals(1f to 4f, keys.spacingFor("qwerty"))
        assertEquals(4, KeysConfigHelper.getQwertyRows(false)!!.rows.size)

        // A list where a number is expected cannot be read, so the file is skipped and the radius
        // returns to 6.
        userFile.writeText("style:\n  key: { corner_radius: [1] }\n")
        KeysConfigHelper.load(app)
        assertEquals(6, KeysConfigHelper.getKeyboardKeyConfig().cornerRadius)
        userFile.delete()
    }
}
