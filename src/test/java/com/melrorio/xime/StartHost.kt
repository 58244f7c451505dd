package com.melrorio.xime

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrorio.xime.i18n.tr
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the keyboard on a text field and taps the keys given in -Dkeys
 * (space-separated: a key's label, space, delete, enter, or #N for the Nth candidate), then prints the
 * field and the candidate bar and saves the keyboard as a PNG (-Dpng).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val host = ImeHost()
        for (key in System.getProperty("keys", "n i h a o").split(' ').filter { it.isNotEmpty() }) {
            val label = when (key) {
                "space" -> tr(R.string.keyboard_space)
                "delete" -> tr(R.string.keyboard_delete)
                "enter" -> tr(R.string.s_huiche)
                else -> if (key.startsWith("#")) host.service.candidateState.value.candidates[key.drop(1).toInt() - 1] else key
            }
            rule.onNodeWithText(label, useUnmergedTree = true).performClick()
            host.idle()
        }
        println("field: ${host.field.text}")
        println("candidate bar: ${host.service.candidateState.value.displayText} | ${host.service.candidateState.value.candidates.joinToString(" ")}")
        val png = File(System.getProperty("png", "target/keyboard.png"))
        val view = host.inputView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("keyboard: ${png.absolutePath}")
    }
}
